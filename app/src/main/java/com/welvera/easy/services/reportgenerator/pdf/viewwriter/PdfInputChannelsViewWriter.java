/*
 * Writes the report page that lists input channels, each beside its linked output channels and
 * parameters. The shared channel-links writer does the page building and calls back into these
 * overrides for the channel collection, the input-to-output link lookup, the six header cells, the
 * title, the layout strategy, the order slot and the progress weight. The page is added only when
 * the report data asks for it.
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

public class PdfInputChannelsViewWriter extends AbstractPdfChannelsLinksViewWriter {

	public PdfInputChannelsViewWriter(final PdfFontService fontService, final TranslationManager translationServiceManager,
			final HeaderFooterEventHelper headerFooterEventHelper, final EventAdmin eventAdmin,
			final ThreadPoolManager threadPoolManager) {
		super(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager);
	}

	@Override
	protected Collection<ChannelReportDO> getChannels(final TXA100ReportData reportData) {
		// Channels come from the values of the input-channel map, so rows follow that map's
		// iteration order.
		return reportData.getInputChannelsReportDO().values();
	}

	@Override
	public boolean shouldBeAddedToReport(final TXA100ReportData data) {
		return data.shouldAppendInputChannelsPage();
	}

	@Override
	protected List<Long> getLinkedChannelsDOIds(TXA100ReportData reportData, ChannelReportDO channel) {
		// The lookup runs from an input channel id to output channel ids, the reverse of the
		// lookup used by the output-channels page.
		return reportData.getOutputChannelsIdByInputChannelId(channel.getChannel().getId());
	}

	@Override
	protected void appendHeaders(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder) {
		// Headers come in three icon-and-label pairs: inputs, linked outputs and parameters.
		tableBuilder.addHeaderCell(getInputIconForHeader());
		// The count is turned into a String by concatenation and passed as the first piece. For
		// example, 12 inputs give the pieces "12", " " and the inputs label key. It reads the same
		// collection that the body rows use.
		tableBuilder.addHeaderCell(buildTableHeaderPhrase(getChannels(reportData).size() + "", " ", "inputs.label"));
		tableBuilder.addHeaderCell(getOutputIconForHeader());
		tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.linked.ouputs.label"));
		tableBuilder.addHeaderCell(getParameterIconForHeader());
		tableBuilder.addHeaderCell(buildTableHeaderPhrase("parameters.label"));
	}

	@Override
	public ViewWriterOrder getOrder() {
		return ViewWriterOrder.INPUT_CHANNELS;
	}

	@Override
	protected Phrase getTitle() {
		return buildHeaderTitlePhrase("channels.input.list.label");
	}

	@Override
	protected ReportLayoutStrategy getViewLayoutStrategy(final TXA100ReportData reportData) {
		return reportData.getInputChannelLayoutStrategy();
	}
	
	@Override
	public int getProgressWeight() {
		// This weight is 5, against 1 for notes and 10 for output details.
		return 5;
	}
}
