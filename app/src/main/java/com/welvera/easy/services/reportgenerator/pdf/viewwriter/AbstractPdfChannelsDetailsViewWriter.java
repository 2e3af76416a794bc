/*
 * Renders one report table line per channel in a five-column layout. The function icon and channel
 * description each span as many rows as the channel has datapoints with group addresses, followed
 * by one row of three cells per such datapoint. buildLine computes the row span with getRowspan,
 * sorts the datapoints with the subclass comparator, and hands them to addDatapoints, which writes
 * the orientation icon, the name and the address list. Address text comes from formatteAddress,
 * which joins each address with its translated addresses, all formatted by formattedGroupAddress
 * and ordered by numeric value with the shared comparator.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.osgi.service.event.EventAdmin;

/**
 * Root abstract pdf channels details report view writer
 */
public abstract class AbstractPdfChannelsDetailsViewWriter extends
		AbstractPdfChannelsViewWriter {


	/**
	 * Report DO comparator to be implemented on sub-class level.
	 * <p>
	 * Depending on the view, the comparator sorting rule might be different
	 * </p>
	 * 
	 * @return
	 */
	protected abstract Comparator<? super DataPoint> getDatapointReportDOComparator();

	/**
	 * Five relative column widths, in the order cells are added on a row: function icon, channel
	 * description, datapoint orientation icon, datapoint name and group addresses.
	 */
	private static final float[] RELATIVE_WIDTHS = new float[] { 1.0F, 10.0F, 1.0F, 7.0F, 10.0F};
	
	
	
    /**
	 * Sole constructor
	 * 
	 * @param fontService
	 * @param translationServiceManager
	 * @param headerFooterEventHelper
	 * @param eventAdmin
	 * @param threadPoolManager
	 */
	public AbstractPdfChannelsDetailsViewWriter(
			PdfFontService fontService,
			TranslationManager translationServiceManager,
			HeaderFooterEventHelper headerFooterEventHelper, EventAdmin eventAdmin,
			ThreadPoolManager threadPoolManager) {
		super(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin,
				threadPoolManager);
	}


	/**
	 * Counts datapoints whose address set is non-empty, since only those get a row; for example,
	 * three datapoints with one lacking addresses give 2. A null or empty list gives 1 for a blank
	 * row, but a non-empty list where none has addresses gives 0, which buildLine raises to 1.
	 */
	private <T extends DataPoint> int getRowspan(List<T> list) {
		int rowSpan = 0;

		if (!CollectionUtils.isNullOrEmpty(list)) {
			// Count all non-empty group-addresses sets
			for (T dp : list) {
				if (!CollectionUtils.isNullOrEmpty(dp.getAddressSet())) {
					rowSpan++;
				}
			}
		} else {
			// if there's no datapoint, we display a blank cell
			rowSpan = 1;
		}
		return rowSpan;
	}



	@Override
	protected float[] getColumnsRelativesWidths() {
		return RELATIVE_WIDTHS;
	}


	@Override
	protected void buildLine(TXA100ReportData reportData, PdfPTable line, ChannelReportDO channel) {
		List<DataPoint> datapoints = channel.getChannel().getDatapointList();
		int datapointRows = getRowspan(datapoints);
		// At least one row, so a channel whose datapoints all lack addresses still gets a blank row.
		Integer rowspan = Math.max(datapointRows, 1);
		
		addCurrentChannelFunctionIcon(reportData, line, channel, rowspan);

		// Channel name column
		PdfPCell channelCell = GenericComponentFactory.createPdfReportContentCell(
				1, rowspan);
		channelCell.addElement(getChannelDescriptionParagraph(reportData, channel, 0));
		line.addCell(channelCell);

		// Both tests are needed: an empty list yields 1 from getRowspan, while a list of only
		// unaddressed datapoints yields 0. In either case the three datapoint columns get one
		// blank row.
		if (datapointRows == 0 || CollectionUtils.isNullOrEmpty(datapoints)) {
			// Empty datapoint and group-addresses columns
			addBlankCell(line, 3);
		} else {
			// Sort datapoint using provided implementation
			Collections.sort(datapoints, getDatapointReportDOComparator());
			addDatapoints(reportData, line, datapoints);
		}
	}


	/**
	 * Writes three cells for each datapoint that has addresses, one row each, which matches the
	 * count getRowspan gave as the row span of the first two columns.
	 */
	private void addDatapoints(TXA100ReportData reportData, PdfPTable line,
			List<DataPoint> datapoints) {
		Boolean previousDpOrientation = null;
		for (DataPoint dp : datapoints) {
			if (CollectionUtils.isNullOrEmpty(dp.getAddressSet())) {
				// Filtre les datapoints sans group-address
				// En principe, mais au cas ou les datapoints sans adresses sont
				// deja supprime, on peut le verifier
				continue;
			}

			// Datapoint orientation
			PdfPCell datapointOrientationIconCell = GenericComponentFactory
					.createPdfReportContentCell();
			// The orientation icon is written only when the orientation changes from the previous
			// written datapoint, and starting from null makes the first one always show. For
			// example, input, input, output gives an input icon, an empty cell, then an output
			// icon, so the sort done beforehand decides how orientations are grouped.
			if (!Boolean.valueOf(dp.isInput()).equals(previousDpOrientation)) {
				previousDpOrientation = dp.isInput();
				datapointOrientationIconCell.addElement(dp.isInput() ? getInputIconForContent() : getOutputIconForContent());
			} else {
				datapointOrientationIconCell
						.addElement(buildTableChannelIconPhrase((""))); // Write
																		// nothing
																		// if
																		// there
																		// are
																		// consecutives
																		// rows
			}
			line.addCell(datapointOrientationIconCell);

			// Datapoint name
			PdfPCell dataPointCell = GenericComponentFactory
					.createPdfReportContentCell();
			dataPointCell.addElement(buildPhrase(
					fontService.getFont(ReportFont.TABLE_CONTENT_FONT,
							ReportColor.BLACK), dp.getName()));
			line.addCell(dataPointCell);

			PdfPCell groupAddressesCell = GenericComponentFactory
					.createPdfReportContentCell();
			groupAddressesCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

			Paragraph p = buildGroupAddressesParagraph(dp.getAddressSet(),
					reportData);
			p.setAlignment(Element.ALIGN_RIGHT);
			groupAddressesCell.addElement(p);
			line.addCell(groupAddressesCell);
		}
	}


	/**
	 * Orders addresses ascending by numeric value, both in a datapoint's own address list and in
	 * each list of translated addresses.
	 */
	private static final Comparator<GroupAddress> GROUPADDRESSES_COMPARATOR = new Comparator<GroupAddress>() {
		@Override
		public int compare(GroupAddress o1, GroupAddress o2) {
			return o1.getAddress() - o2.getAddress();
		}
	};


	/**
	 * Sorts a copy of the set, leaving the set itself untouched, and writes each address in bold
	 * black with a bold blue comma between entries; an empty set gives an empty paragraph.
	 */
	private Paragraph buildGroupAddressesParagraph(
			Set<GroupAddress> groupAddressesSet, TXA100ReportData reportData) {
		Paragraph paragraph = new Paragraph();

		List<GroupAddress> groupAddressesList = new ArrayList<>(groupAddressesSet);
		Collections.sort(groupAddressesList, GROUPADDRESSES_COMPARATOR);
		boolean isFirst = true;
		for (GroupAddress ga : groupAddressesList) {
			if (!isFirst) {
				paragraph.add(buildPhrase(fontService.getFont(
						ReportFont.BOLD_TABLE_CONTENT_FONT,
						ReportColor.BLUE),
						", "));
			}
			paragraph.add(buildPhrase(fontService.getFont(
					ReportFont.BOLD_TABLE_CONTENT_FONT,
					ReportColor.BLACK),
					formatteAddress(reportData, ga)));
			isFirst = false;
		}
		return paragraph;
	}

	
	/**
	 * Formats the numeric address with KnxUtil using '/' as separator and, for an
	 * ExtendedGroupAddress, appends its serial number in parentheses.
	 */
	private String formattedGroupAddress(GroupAddress ga){
		StringBuilder addressStringBuilder = new StringBuilder();
		addressStringBuilder.append(KnxUtil.toString(
				ga.getAddress(), 3, '/', true));
		if((Object) ga instanceof ExtendedGroupAddress){
			addressStringBuilder.append(" (").append(((ExtendedGroupAddress) (Object) ga).getSerialNumber()).append(")");
		}
		return addressStringBuilder.toString();
	}
	
	
	/**
	 * Builds the text for one address: its formatted form, then, when the report data holds
	 * translated addresses for it, " / [" followed by those addresses sorted and separated by a
	 * comma and spaces, then "]".
	 */
	private String formatteAddress(TXA100ReportData reportData, GroupAddress ga){
		Collection<GroupAddress> translatedGroupAddresses = reportData.getAllTranslatedGroupAddresses(ga);
		
		StringBuilder sb = new StringBuilder();
		sb.append(formattedGroupAddress(ga));
		if(!CollectionUtils.isNullOrEmpty(translatedGroupAddresses)){
			
			List<GroupAddress> groupAddressesList = new ArrayList<>(translatedGroupAddresses);
			// Nulls are removed before sorting because the comparator dereferences both of its
			// arguments.
			groupAddressesList.removeAll(Collections.singleton(null));
			Collections.sort(groupAddressesList, GROUPADDRESSES_COMPARATOR);
			
			sb.append(" / ").append("[");
			boolean isFirst = true;
			for(GroupAddress translatedGroupAddress : groupAddressesList){
				if(translatedGroupAddress!=null){
					if(!isFirst){
						sb.append(", ").append(" ");
					}
					sb.append(formattedGroupAddress(translatedGroupAddress));
					isFirst = false;
				}
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
}
