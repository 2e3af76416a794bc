/*
 * Writes the report page that lists output channels, each beside its linked input channels and
 * parameters. The shared channel-links writer does the page building and calls back into these
 * overrides for the channel collection, the output-to-input link lookup, the six header cells, the
 * title, the layout strategy, the order slot and the progress weight. The page is added only when
 * the report data's output-page flag is set.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Phrase;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collection;
import java.util.List;

import org.osgi.service.event.EventAdmin;

public class PdfOutputChannelsViewWriter extends AbstractPdfChannelsLinksViewWriter {

	public PdfOutputChannelsViewWriter(final PdfFontService fontService, final TranslationManager translationServiceManager,
			final HeaderFooterEventHelper headerFooterEventHelper, final EventAdmin eventAdmin,
			final ThreadPoolManager threadPoolManager) {
		super(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager);
	}

	@Override
	protected Collection<ChannelReportDO> getChannels(final TXA100ReportData reportData) {
		// Channels are the output-channel map values, so rows follow that map's iteration order.
		return reportData.getOutputChannelsReportDO().values();
	}

	@Override
	public boolean shouldBeAddedToReport(final TXA100ReportData data) {
		return data.shouldAppendOutputChannelsPage();
	}

	@Override
	protected List<Long> getLinkedChannelsDOIds(TXA100ReportData reportData, ChannelReportDO channel) {
		// The lookup runs from an output channel id to input channel ids, the reverse of the
		// input-channels page.
		return reportData.getInputChannelsIdByOutputChannelId(channel.getChannel().getId());
	}

	@Override
	protected void appendHeaders(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder) {
		// Headers come in three icon-and-label pairs: outputs, linked inputs and parameters.
		tableBuilder.addHeaderCell(getOutputIconForHeader());
		// The count is made a String by concatenation. For example, 4 outputs give the pieces "4",
		// " " and the outputs label key.
		tableBuilder.addHeaderCell(buildTableHeaderPhrase(getChannels(reportData).size() + "", " ", "outputs.label"));
		tableBuilder.addHeaderCell(getInputIconForHeader());
		tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.linked.inputs.label"));
		tableBuilder.addHeaderCell(getParameterIconForHeader());
		tableBuilder.addHeaderCell(buildTableHeaderPhrase("parameters.label"));
	}

	@Override
	public ViewWriterOrder getOrder() {
		return ViewWriterOrder.OUTPUTCHANNELS;
	}

	@Override
	protected Phrase getTitle() {
		return buildHeaderTitlePhrase("channels.output.list.label");
	}

	@Override
	protected ReportLayoutStrategy getViewLayoutStrategy(final TXA100ReportData reportData) {
		return reportData.getOutputChannelLayoutStrategy();
	}
	
	@Override
	public int getProgressWeight() {
		// This matches the input-channels page weight of 5.
		return 5;
	}
}
