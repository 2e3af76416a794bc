/*
 * Writes the output-channel details page. The shared channel-details writer builds the page and
 * calls back into these overrides for the output channel collection, a header row, the title, the
 * layout strategy, a datapoint ordering and a progress weight. The page is added only when the
 * report data's details flag is set.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.layout.datapoint.DatapointReportDOComparatorUtils;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Phrase;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collection;
import java.util.Comparator;

import org.osgi.service.event.EventAdmin;

public class PdfOutputChannelsDetailsViewWriter extends AbstractPdfChannelsDetailsViewWriter {

	public PdfOutputChannelsDetailsViewWriter(final PdfFontService fontService,
			final TranslationManager translationServiceManager,
			final HeaderFooterEventHelper headerFooterEventHelper, final EventAdmin eventAdmin,
			final ThreadPoolManager threadPoolManager) {
		super(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager);
	}

	@Override
	public boolean shouldBeAddedToReport(final TXA100ReportData data) {
		return data.shouldAppendOutputChannelsDetailsPage();
	}

	@Override
	protected Collection<ChannelReportDO> getChannels(final TXA100ReportData reportData) {
		// This uses the same output-channel map values as the output-channels list page, so both
		// pages cover the same channels.
		return reportData.getOutputChannelsReportDO().values();
	}

	@Override
	protected void appendHeaders(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder) {
		tableBuilder.addHeaderCell(getInputIconForHeader());
		// The count label is built from the current channel collection. For example, 7 outputs
		// give the pieces "7", " " and the outputs label key.
		tableBuilder.addHeaderCell(buildTableHeaderPhrase(getChannels(reportData).size() + "", " ", "outputs.label"));
		// The objects label uses the addHeaderCell overload that takes 2 as its first argument.
		tableBuilder.addHeaderCell(2, buildTableHeaderPhrase("pdf.generator.objects.label"));
		tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.addresses.label"));
	}

	@Override
	public ViewWriterOrder getOrder() {
		return ViewWriterOrder.OUTPUT_CHANNELS_DETAILS;
	}

	@Override
	protected Phrase getTitle() {
		return buildHeaderTitlePhrase("pdf.generator.output.details.list.label");
	}

	@Override
	protected Comparator<? super DataPoint> getDatapointReportDOComparator() {
		// The base details writer gets its datapoint ordering from this method; here it is the
		// shared index-based comparator constant.
		return DatapointReportDOComparatorUtils.INPUT_OUTPUT_INDEXES_DATAPOINT_COMPARATOR;
	}

	@Override
	protected ReportLayoutStrategy getViewLayoutStrategy(final TXA100ReportData reportData) {
		// This reuses the output-channel layout strategy that the output list page also reads.
		return reportData.getOutputChannelLayoutStrategy();
	}
	
	@Override
	public int getProgressWeight() {
		// This weight is 10, twice that of the list pages, so this page takes a larger share of
		// the progress range.
		return 10;
	}
}
