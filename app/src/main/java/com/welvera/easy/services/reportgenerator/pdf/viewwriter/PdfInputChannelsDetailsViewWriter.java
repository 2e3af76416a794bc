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

/**
 * Input channels view writer.
 *
 */
public class PdfInputChannelsDetailsViewWriter extends AbstractPdfChannelsDetailsViewWriter {

    /**
     * Constructor.
     *
     * @param fontService its self-explain
     * @param translationServiceManager the translation service
     * @param headerFooterEventHelper pdf event helper
     * @param eventAdmin eventadmin service
     * @param threadPoolManager thread pool manager
     */
    public PdfInputChannelsDetailsViewWriter(final PdfFontService fontService,
            final TranslationManager translationServiceManager, final HeaderFooterEventHelper headerFooterEventHelper,
            final EventAdmin eventAdmin, final ThreadPoolManager threadPoolManager) {
        super(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager);
    }

    /**
     * append view if there is data to add.
     *
     * @param data report data service
     * @return true if we can append the view writer
     */
    @Override
    public boolean shouldBeAddedToReport(final TXA100ReportData data) {
        // Whether the view appears depends only on this flag of the report data.
        return data.shouldAppendInputChannelsDetailsPage();
    }

    /**
     * Build the header of the view.
     */
    @Override
    protected void appendHeaders(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder) {
        tableBuilder.addHeaderCell(getInputIconForHeader());
        // The first text header starts with the number of input channels, for example "8 inputs".
        tableBuilder.addHeaderCell(buildTableHeaderPhrase(getChannels(reportData).size() + "", " ", "inputs.label"));
        // The objects header spans two columns, so the header row covers five column slots in
        // total.
        tableBuilder.addHeaderCell(2, buildTableHeaderPhrase("pdf.generator.objects.label"));
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.addresses.label"));
    }

    /**
     * Returns input channels details page order.
     *
     * @return the order.
     */
    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.INPUT_CHANNELS_DETAILS;
    }

    /**
     * Returned the localized title.
     *
     * @return the view title.
     */
    @Override
    protected Phrase getTitle() {
        return buildHeaderTitlePhrase("pdf.generator.input.details.list.label");
    }

    /**
     * Returns the channels.
     *
     * @param reportData the report data.
     * @return the channels
     */
    @Override
    protected Collection<ChannelReportDO> getChannels(final TXA100ReportData reportData) {
        // Channels come in the map's value iteration order.
        return reportData.getInputChannelsReportDO().values();
    }

    /**
     * Return gives a weight to the builded view.
     *
     * @return 10
     */
    @Override
    public int getProgressWeight() {
        // Weighted 10 against 1 for the cover, so this view counts for far more of the reported
        // progress.
        return 10;
    }

    @Override
    protected Comparator<? super DataPoint> getDatapointReportDOComparator() {
        // Datapoints are ordered with the shared OUTPUT_INPUT_INDEXES_DATAPOINT_COMPARATOR.
        return DatapointReportDOComparatorUtils.OUTPUT_INPUT_INDEXES_DATAPOINT_COMPARATOR;
    }

    @Override
    protected ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData) {
        // The layout comes from the input-specific strategy held in the report data.
        return reportData.getInputChannelLayoutStrategy();
    }

}
