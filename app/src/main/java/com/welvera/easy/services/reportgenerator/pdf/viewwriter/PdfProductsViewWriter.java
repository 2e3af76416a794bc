/*
 * Writes the products page as a five-column table. First comes a header row, then one nested line
 * table per product holding the description, use and parameter cells. Under the REFERENCE layout,
 * a separator row is added whenever the commercial reference changes. With no products, one
 * full-width empty cell stands in for the body. The instance field groupSeparator carries the last
 * reference seen from one product to the next, so products must be written in list order through
 * addLines.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Joiner;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.data.UseReportDO;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.Map;

public class PdfProductsViewWriter extends AbstractTXA100PdfViewWriter {
	/**
	 * The widths total 30, giving shares of 2/30 for the product icon, 11/30 for the description,
	 * 5/30 for use, 2/30 for the parameter icon and 10/30 for parameters. The header adds one cell
	 * per width, and each product line fills the same five columns.
	 */
	private static final float[] RELATIVE_WIDTHS = { 2.0f, 11.0f, 5.0f, 2.0f, 10.0f };

	public PdfProductsViewWriter(final PdfFontService fontService, final TranslationManager translationServiceManager,
			final HeaderFooterEventHelper headerFooterEventHelper) {
		super(fontService, translationServiceManager, headerFooterEventHelper);
	}

	@Override
	public void appendView(final Document document, final TXA100ReportData reportData, final PdfWriter pdfWriter) {
		super.appendView(document, reportData, pdfWriter);
		// The table width is the space between the document's left and right margins.
		final TXA100PdfPTableBuilder tableBuilder = new TXA100PdfPTableBuilder(document.right() - document.left(),
				RELATIVE_WIDTHS);
		addHeader(tableBuilder, reportData);

		if (reportData.hasProducts()) {
			addLines(reportData, tableBuilder);
		} else {
			// The empty cell's first argument equals the column count, the same shape used for
			// separator rows, so it fills one whole row.
			final PdfPCell emptyCell = GenericComponentFactory.createPdfReportContentCell(RELATIVE_WIDTHS.length, 1);
			tableBuilder.addCell(emptyCell);
		}
		this.appendTableToDocument(document, tableBuilder);
	}

	@Override
	public boolean shouldBeAddedToReport(final TXA100ReportData data) {
		return data.shouldAppendProductPage();
	}

	private void addLines(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder) {
		for (final ProductReportDO p : reportData.getProductReportDO()) {
			addLine(reportData, tableBuilder, p);
		}
	}

	private void addLine(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder,
			final ProductReportDO productReportDO) {
		// Each product gets its own line table, with any separator row placed first inside it. The
		// separator is therefore handed to the builder together with its product.
		final PdfPTable line = createLineTable(RELATIVE_WIDTHS);
		appendGroupSeparator(reportData, line, productReportDO);
		addProductDescriptionCell(line, productReportDO);
		addProductUseCell(line, productReportDO);
		addProductParametersCell(line, productReportDO);
		// The finished line table goes to the builder with the column count, through a method
		// whose name says it keeps the rows together if possible.
		tableBuilder.addLinesToKeepTogetherIfPossible(line, RELATIVE_WIDTHS.length);

	}

	private void addProductParametersCell(final PdfPTable line, final ProductReportDO p) {
		final PdfPCell parametersCell = GenericComponentFactory.createPdfReportContentCell();
		parametersCell.addElement(addProductParameters(p));
		// A span of 2 here, 2 for the description cell and 1 for the use cell together fill the
		// five columns.
		parametersCell.setColspan(2);
		line.addCell(parametersCell);
	}

	private void addProductUseCell(final PdfPTable line, final ProductReportDO p) {
		final Paragraph paragraphe = buildProductUseParagraph(p);
		final PdfPCell useCell = GenericComponentFactory.createPdfReportContentCell();
		useCell.addElement(paragraphe);
		line.addCell(useCell);
	}

	private Paragraph buildProductUseParagraph(final ProductReportDO p) {
		final Paragraph paragraphe = new Paragraph();
		String prefix = "";
		// Input products get an empty paragraph. For other products, each displayable use is
		// added, and the prefix switches to "\n" after the first so there is no leading blank
		// line. For example, displayable uses A and C around a hidden B give "A\nC".
		if (!p.isInput()) {
			for (final UseReportDO useReportDo : p.getTranslatedUse()) {
				if (useReportDo.isDiplayableUse()) {
					paragraphe.add(buildProductAndChannelNamePhrase(prefix, useReportDo.getTranslatedUse()));
					prefix = "\n";
				}
			}
		} else {
			paragraphe.add("");
		}
		return paragraphe;
	}

	private void addProductDescriptionCell(final PdfPTable line, final ProductReportDO p) {
		final Paragraph paragraph = buildProductDescriptionParagraph(p);
		// The first argument, 2, matches the icon and description columns, just as the full-width
		// cells pass the full column count.
		final PdfPCell productCell = GenericComponentFactory.createPdfReportContentCell(2, 1);
		productCell.addElement(paragraph);
		line.addCell(productCell);
	}

	private Paragraph buildProductDescriptionParagraph(final ProductReportDO p) {
		final Paragraph paragraph = new Paragraph();
		paragraph.add(buildProductAndChannelNamePhrase(getProductName(p)));
		//add product location
		paragraph.add(buildParametersValuePhrase("\n", p.getTranslatedLocation()));
		// TP products show their description directly. Any other media gets an icon glyph, then
		// the description with the product serial number in parentheses.
		if (MediaType.TP.equals(p.getProduct().getMedia())) {
			paragraph.add(buildProductAndChannelDescriptionPhrase("\n",
					p.getTranslatedDescription()));
		} else {
			paragraph.add(buildProductAndChannelDescriptionPhrase("\n"));
			paragraph.add(buildTableChannelIconPhrase(getRfProductIcon()));
			paragraph.add(buildProductAndChannelDescriptionPhrase(" ",
					p.getTranslatedDescription(), " (",
					p.getProduct().getSerialNumber().toString(), ")"));
		}
		// In iText this sets the leading to 2 plus 1 times the font size.
		paragraph.setLeading(2, 1);
		return paragraph;
	}

	private String getProductName(final ProductReportDO p) {
		final StringBuilder sb = new StringBuilder();
		// The product name is followed by its individual address in parentheses. For example, name
		// "Lamp" and address X give "Lamp (X)".
		sb.append(p.getName()).append(" ").append("(")
				.append(p.getProduct().getIndividualAddress().toString()).append(")");
		return sb.toString();
	}

	private String getRfProductIcon() {
		return "\ue6a5";
	}

	private Phrase addProductParameters(final ProductReportDO product) {
		final Paragraph parametersParagraphe = new Paragraph();
		// Each parameter is written as "name : value" followed by a newline, in the map's
		// iteration order, so the last entry also ends with a newline.
		for (final Map.Entry<String, String> p : product.getTranslatedProductParameters().entrySet()) {
			parametersParagraphe.add(buildParametersNamePhrase(p.getKey(), " ", ":", " "));
			parametersParagraphe.add(buildParametersValuePhrase(p.getValue()));
			parametersParagraphe.add(buildParametersValuePhrase("\n"));
		}
		return parametersParagraphe;
	}

	private void addHeader(final TXA100PdfPTableBuilder tableBuilder, final TXA100ReportData reportData) {
		tableBuilder.addHeaderCell(getProductsColumnIconHeader());
		tableBuilder.addHeaderCell(getProductDescriptionHeader(reportData));
		tableBuilder.addHeaderCell(getProductUseColumnHeader());
		tableBuilder.addHeaderCell(getParameterIconForHeader());
		tableBuilder.addHeaderCell(getParametersColumnHeader());
	}

	private Phrase getParametersColumnHeader() {
		return buildTableHeaderPhrase("parameters.label");
	}

	private Phrase getProductUseColumnHeader() {
		return buildTableHeaderPhrase("use.label");
	}

	private Phrase getProductDescriptionHeader(TXA100ReportData reportData) {
		// The product count and the translated label are joined by a space. translate receives the
		// count together with the singular and plural keys. For example, 3 products give "3"
		// followed by the text translated for that count.
		return buildTableHeaderPhrase(Joiner.on(" ").join(reportData.getProductsSize(), translate(reportData.getProductsSize(), "product.label", "products.label")));
	}

	private Phrase getProductsColumnIconHeader() {
		return buildTableHeaderIconPhrase("\ue6a1");
	}

	@Override
	public ViewWriterOrder getOrder() {
		return ViewWriterOrder.PRODUCTS;
	}

	@Override
	protected Phrase getTitle() {
		return buildHeaderTitlePhrase("products.list.label");
	}

	protected ReportLayoutStrategy getViewLayoutStrategy(final TXA100ReportData reportData) {
		return reportData.getProductLayoutStrategy();
	}

	private void appendGroupSeparator(final TXA100ReportData reportData, final PdfPTable table,
			final ProductReportDO product) {
		Phrase newSeparator = null;
		final ReportLayoutStrategy viewLayoutStrategy = getViewLayoutStrategy(reportData);
		// Only REFERENCE produces separators; every other strategy leaves the line without one.
		switch (viewLayoutStrategy) {
			case REFERENCE:
				newSeparator = manageReferenceGroupSeparator(product);
				break;
			default:
				break;
		}
		if (newSeparator != null) {
			appendGroupSeparator(table, newSeparator);
		}
	}

	/**
	 * This holds the commercial reference of the last separator written. It starts null, so the
	 * first product always gets a separator. It is not reset in appendView, so its value carries
	 * over to later calls on the same instance.
	 */
	private String groupSeparator = null;

	private Phrase manageReferenceGroupSeparator(final ProductReportDO product) {
		Phrase newSeparator = null;
		final String currentChannelGroupSeparator = product.getCommercialReference();
		// Separators mark each change between consecutive products, so a reference that appears
		// again after a different one gets a new separator.
		if (!currentChannelGroupSeparator.equals(this.groupSeparator)) {
			this.groupSeparator = currentChannelGroupSeparator;
			newSeparator = buildSeparatorPhrase(currentChannelGroupSeparator);
		}
		return newSeparator;
	}

	private void appendGroupSeparator(final PdfPTable table, final Phrase newSeparator) {
		final PdfPCell separatorCell = GenericComponentFactory.createPdfReportContentCell(
				RELATIVE_WIDTHS.length, 1);
		// The separator spans all columns and draws only a bottom border, which underlines the
		// group heading.
		separatorCell.setBorder(Rectangle.BOTTOM);
		separatorCell.addElement(newSeparator);
		table.addCell(separatorCell);
	}
	
	@Override
	public int getProgressWeight() {
		// This matches the channel list pages' weight of 5.
		return 5;
	}
}
