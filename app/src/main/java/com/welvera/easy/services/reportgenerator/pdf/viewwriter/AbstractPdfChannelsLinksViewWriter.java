/*
 * Renders one report table line per channel, showing the other channels it is linked to, across
 * six relative width slots. buildLine asks the subclass for the linked channel IDs and uses their
 * count, or 1 when there are none, as the row span of the function icon, channel description and
 * parameters cells. The linked channels are placed between those cells. They are resolved through
 * the report data, sorted by topology and written into two single-column nested tables, one for
 * icons and one for descriptions, each wrapped as a single cell of the line.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.layout.channel.ChannelReportDOComparatorUtils;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

public abstract class AbstractPdfChannelsLinksViewWriter extends AbstractPdfChannelsViewWriter {

	/**
	 * Six relative widths: function icon and channel description, then the linked channel icon and
	 * description tables, then the last two slots for the parameters cell.
	 */
	protected static final float[] RELATIVE_WIDTHS = { 1.0F, 10.0F, 1.0F, 10.0F, 1.0F, 10.0F };

	public AbstractPdfChannelsLinksViewWriter(
			PdfFontService fontService,
			TranslationManager translationServiceManager,
			HeaderFooterEventHelper headerFooterEventHelper, 
			EventAdmin eventAdmin, 
			ThreadPoolManager threadPoolManager) {
		super(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager);
	}

	/**
	 * Compute the linked channels ID list of a given <code>ChannelReportDO</code>.
	 * 
	 * @param reportData
	 * @param channel
	 * @return
	 */
	protected abstract List<Long> getLinkedChannelsDOIds(TXA100ReportData reportData, ChannelReportDO channel);

	/**
	 * Build the parameters label/value {@link Paragraph Paragraphs} to display
	 * in the current channel parameter cell
	 * 
	 * @param channel
	 * @return
	 */
	private Paragraph buildCurrentChannelParametersPhrase(ChannelReportDO channel) {

		// Writes one name/value pair per line, in the map's iteration order; a channel with no
		// translated parameters gives an empty paragraph.
		Paragraph parametersParagraphe = new Paragraph();
		for (Map.Entry<String, String> p : channel.getParametersTranslatedValues()
				.entrySet()) {
			parametersParagraphe.add(buildParametersNamePhrase(p.getKey(), " ", ":", " "));
			parametersParagraphe.add(buildParametersValuePhrase(p.getValue()));
			parametersParagraphe.add(buildParametersValuePhrase("\n"));
		}
		return parametersParagraphe;
	}

	/**
	 * One row per linked channel, and one blank row when the list is null or empty.
	 */
	private int getRowspan(List<Long> channelsIds) {
		return CollectionUtils.isNullOrEmpty(channelsIds) ? 1 : channelsIds
				.size();
	}

	@Override
	protected void buildLine(TXA100ReportData reportData, PdfPTable line, ChannelReportDO channel) {
		List<Long> linkedChannelsDOIDs = getLinkedChannelsDOIds(reportData, channel);
		Integer rowspan = getRowspan(linkedChannelsDOIDs);

		// Function icon cell
		addCurrentChannelFunctionIcon(reportData, line, channel, rowspan);

		addCurrentChannelCell(reportData, channel, line, linkedChannelsDOIDs, rowspan);
		addLinkedChannelCells(reportData, line, linkedChannelsDOIDs);
		addParameters(channel, line, rowspan);
	}

	// -- Add Cells Methods

	private void addCurrentChannelCell(TXA100ReportData reportData,
			ChannelReportDO channel, PdfPTable line,
			List<Long> linkedChannelsDOIDs, Integer rowspan) {
		// Channel name cell
		PdfPCell channelCell = GenericComponentFactory
				.createPdfReportContentCell(1, rowspan);
		// The description is given the number of linked channels, or 0 when there are none.
		channelCell.addElement(getChannelDescriptionParagraph(
				reportData,
				channel,
				CollectionUtils.isNullOrEmpty(linkedChannelsDOIDs) ? 0
						: linkedChannelsDOIDs.size()));
		line.addCell(channelCell);
	}

	private void addParameters(ChannelReportDO channel, PdfPTable line,
			Integer rowspan) {
		// The cell is added even for devices so the line keeps its cell count, and it is simply
		// left empty in that case.
		PdfPCell parametersCell = GenericComponentFactory
				.createPdfReportContentCell(2, rowspan);
		// Devices does not have any parameter
		if (!channel.getChannel().isDevice()) {
			parametersCell
					.addElement(buildCurrentChannelParametersPhrase(channel));
		}
		line.addCell(parametersCell);
	}

	private final void addLinkedChannelCells(TXA100ReportData reportData,
			PdfPTable line, List<Long> linkedChannelsIds) {

		// The nested tables keep each linked channel's icon and description on their own rows
		// while the line receives exactly two cells here, whatever the number of links.
		PdfPTable iconsTable = new PdfPTable(1);
		PdfPTable channelsTable = new PdfPTable(1);

		// Linked channels cells
		if (!CollectionUtils.isNullOrEmpty(linkedChannelsIds)) {

			List<ChannelReportDO> listOfChannels = getSortedLinkedChannels(
					reportData, linkedChannelsIds);
			for (ChannelReportDO channel : listOfChannels) {
				addLinkedChannelsCells(iconsTable, channelsTable, channel);
			}
		} else {
			// There is no linked channel, we add two blank cells
			addBlankCell(iconsTable, 1);
			addBlankCell(channelsTable, 1);
		}
		addLinkedChannelCell(line, iconsTable);
		addLinkedChannelCell(line, channelsTable);

	}

	private List<ChannelReportDO> getSortedLinkedChannels(
			TXA100ReportData reportData, List<Long> linkedChannelsIds) {
		// The list returned by the report data is sorted in place, so it must be mutable.
		final List<ChannelReportDO> listOfChannels = reportData
				.getChannelReportDOById(linkedChannelsIds);
		Collections.sort(listOfChannels, ChannelReportDOComparatorUtils.TOPOLOGY_CHANNEL_COMPARATOR);
		return listOfChannels;
	}

	private void addLinkedChannelsCells(PdfPTable iconsTable,
			PdfPTable channelsTable, ChannelReportDO channel) {
		// The icon and description cells share a minimum height of 32 points so that rows of the
		// two nested tables line up while their contents fit.
		float minimumHeight = 32F;
		PdfPCell cell = createChannelIconCell(channel);
		cell.setMinimumHeight(minimumHeight);
		iconsTable.addCell(cell);
		PdfPCell linkedChannelCell = GenericComponentFactory.createPdfReportContentCell();
		linkedChannelCell.addElement(getLinkedChannelDescriptionParagraph(channel));
		linkedChannelCell.setMinimumHeight(minimumHeight);
		channelsTable.addCell(linkedChannelCell);
	}

	private void addLinkedChannelCell(PdfPTable line, PdfPTable iconsTable) {
		// The wrapper cell has a white background and no border of its own, so the nested table's
		// cells provide the visible layout.
		PdfPCell cell = new PdfPCell(iconsTable);
		cell.setBackgroundColor(ReportColor.WHITE.getBaseColor());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderColor(ReportColor.BLUE.getBaseColor());
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setLeading(1.0F, 0.0F);
		cell.setPadding(4.0F);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		line.addCell(cell);
	}

	@Override
	protected float[] getColumnsRelativesWidths() {
		return RELATIVE_WIDTHS;
	}
}
