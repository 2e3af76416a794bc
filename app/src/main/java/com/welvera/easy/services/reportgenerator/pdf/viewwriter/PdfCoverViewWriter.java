package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Strings;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import org.joda.time.DateTime;

/**
 * The cover pdf view writer which constains various information about the installation.
 */
public class PdfCoverViewWriter extends AbstractTXA100PdfViewWriter {

    /**
     * Constructor.
     *
     * @param fontService its self-explain
     * @param translationServiceManager the translation service
     * @param headerFooterEventHelper pdf event helper
     */
    public PdfCoverViewWriter(final PdfFontService fontService, final TranslationManager translationServiceManager,
            final HeaderFooterEventHelper headerFooterEventHelper) {
        super(fontService, translationServiceManager, headerFooterEventHelper);
    }

    @Override
    public void appendView(Document document, final TXA100ReportData reportData, final PdfWriter pdfWriter) {
        // The installation and dates tables are added first, followed by the section table, in
        // this order.
        super.appendView(document, reportData, pdfWriter);
        addTable(document, createInstallationTable(reportData));
        final PdfPTable datesTable = createDatesTable(reportData);
        datesTable.setSpacingBefore(6);
        addTable(document, datesTable);

        // Three columns and three sections make a single row, with installer, customer and
        // installation side by side.
        final PdfPTable coverTable = new PdfPTable(3);
        coverTable.setSpacingBefore(20);
        createSection(coverTable, createInstallerSection(reportData));
        createSection(coverTable, createCustomerSection(reportData));
        createSection(coverTable, createInstallationSection(reportData));
        addTable(document, coverTable);
    }

    /**
     * Each section is nested in a blue-bordered cell of the outer table.
     */
    private void createSection(PdfPTable table, PdfPTable section) {
        PdfPCell mainTableCell = new PdfPCell(section);
        mainTableCell.setBorderColor(ReportColor.BLUE.getBaseColor());
        table.addCell(mainTableCell);
    }

    /**
     * Creation de la table contenant les données d'un installateur.
     *
     * @param reportData - les données
     * @return la PDFPTable
     */
    private PdfPTable createInstallerSection(final TXA100ReportData reportData) {
        // One column: a heading cell, then one label/value cell per row.
        final PdfPTable table = new PdfPTable(1);
        table.addCell(getPhrase("pdf.generator.installer.label"));
        table.addCell(getCell("company.label", reportData.getInstallerCompany()));
        table.addCell(getCell("name.label", reportData.getInstallerName()));
        table.addCell(getCell("mobile.label", reportData.getInstallerMobilePhoneNumber()));
        table.addCell(getCell("phone.label", reportData.getInstallerPhoneNumber()));
        table.addCell(getCell("address.label",
                buildAddressValue(reportData.getInstallerAddress1(), reportData.getInstallerAddress2(),
                        reportData.getInstallerZipCode(), reportData.getInstallerCity())));
        table.addCell(getCell("email.label", reportData.getInstallerEmail()));
        return table;
    }

    /**
     * Creation de la table contenant les données d'un client.
     *
     * @param reportData - les données
     * @return la PDFPTable
     */
    private PdfPTable createCustomerSection(final TXA100ReportData reportData) {
        final PdfPTable table = new PdfPTable(1);
        table.addCell(getPhrase("customer.label"));
        table.addCell(getCell("name.label", reportData.getInstallationReportDO().getCustomerName()));
        table.addCell(getCell("phone.label", reportData.getInstallationReportDO().getPhoneNumber()));
        table.addCell(getCell("address.label", buildAddressValue(reportData.getInstallationReportDO().getAddress1(),
                reportData.getInstallationReportDO().getAddress2(), reportData.getInstallationReportDO().getZipCode(), reportData
                        .getInstallationReportDO().getCity())));
        table.addCell(getCell("email.label", reportData.getInstallationReportDO().getEmail()));
        return table;
    }

    /**
     * Creation de la table contenant les données d'une installation.
     *
     * @param reportData - les données
     * @return la PDFPTable
     */
    private PdfPTable createInstallationSection(final TXA100ReportData reportData) {
        final PdfPTable table = new PdfPTable(1);
        table.addCell(getPhrase("installation.label"));
        table.addCell(getCell("server.version.label", reportData.getSoftwareVersion().getSoftwareVersion()));
        // Counts are shown as plain decimal strings.
        table.addCell(getCell("products.label", String.valueOf(reportData.getProductsSize())));
        table.addCell(getCell("inputs.label", String.valueOf(reportData.getInputChannelsReportDO().size())));
        table.addCell(getCell("outputs.label", String.valueOf(reportData.getOutputChannelsReportDO().size())));
        return table;
    }

    /**
     * Construit une cellule sans bordure avec une phrase.
     *
     * @param key - la clé a utiliser
     * @return la cellule
     */
    private PdfPCell getPhrase(String key) {
        return createCoverMainPdfPCell(buildCoverLabelsPhrase(key));
    }

    /**
     * Construit une cellule sans de colonne (ici label / value) respectivement policée avec {@link ReportFont#COVER_LABEL_FONT_2}
     * et {@link ReportFont#COVER_FONT}.
     *
     * @param key - la clé a utiliser
     * @param value - la valeur
     * @return la cellule
     */
    private PdfPCell getCell(String key, String value) {
        return createCoverMainPdfPCell(buildTableContentParagraph(key, value));
    }

    /**
     * Ajout des label-value.
     *
     * @param titleKey - la clé traduite sera utilisé comme titre
     * @return une entrée seule (titre : valeur)
     */
    private String createTitleString(String titleKey) {
        return translateAndAppend(" ", titleKey, ":");
    }

    /**
     * Regroupe les différentes informations d'une addresses. Retourne "--" si toutes les valeurs sont vides.
     *
     * @param ligne1 - first line of the address
     * @param ligne2 - second line of the address
     * @param zipCode - zip code of the address
     * @param city - city of the address
     * @return the address
     */
    private String buildAddressValue(final String ligne1, final String ligne2, final String zipCode, final String city) {
        // "--" is returned only when all four parts are null or empty.
        if (Strings.isNullOrEmpty(ligne1) && Strings.isNullOrEmpty(ligne2)
                && Strings.isNullOrEmpty(zipCode) && Strings.isNullOrEmpty(city)) {
            return "--";
        }
        // Otherwise the parts are concatenated as given, so a null first line, zip code or city
        // appears as the text "null". Line 2 is skipped when empty. For example, ("L1", "", "Z",
        // "C") gives "L1\nZ C".
        return ligne1 + (!Strings.isNullOrEmpty(ligne2) ? "\n" + ligne2 : "") + "\n" + zipCode + " " + city;
    }

    /**
     * Crée une cellule sans bordure avec du padding.
     *
     * @param element Element
     * @return Cell
     */
    private PdfPCell createCoverPdfPCell(final Element element) {
        // Default padding is 4. The date rows pass 1 to sit tighter.
        return createCoverPdfPCell(element, 4);
    }

    /**
     * A null element yields an empty, borderless cell.
     */
    private PdfPCell createCoverPdfPCell(final Element element, float padding) {
        final PdfPCell cell = new PdfPCell();
        // Once an element is added, the cell works in composite mode and ignores this alignment.
        // The paragraph's own alignment decides the layout, which is why the builders set it.
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBorder(0);
        cell.setPadding(padding);
        if (element != null) {
            cell.addElement(element);
        }
        return cell;
    }

    /**
     * Crée une cellule sans bordure.
     *
     * @param element Element
     * @return Cell
     */
    private PdfPCell createCoverMainPdfPCell(final Element element) {
        final PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(0);
        cell.setPadding(5);
        if (element != null) {
            cell.addElement(element);
        }
        return cell;
    }

    /**
     * Construction de la table contenant les informations d'une installation.
     *
     * @param reportData les données du rapport.
     * @return une table des données.
     */
    private PdfPTable createInstallationTable(final TXA100ReportData reportData) {
        final PdfPTable installationDetailInnerTable = new PdfPTable(1);
        final String installationName = reportData.getInstallationReportDO().getInstallation().getName();
        final PdfPCell installationCell = createCoverPdfPCell(buildTopParagraph("installation.label", installationName));
        installationDetailInnerTable.addCell(installationCell);
        final String contractNumber = reportData.getInstallationReportDO().getContractNumber();
        final PdfPCell contractNumberCell = createCoverPdfPCell(buildTopParagraph("contract.number.label", contractNumber));
        installationDetailInnerTable.addCell(contractNumberCell);
        return installationDetailInnerTable;
    }

    /**
     * Construction de la table contenant les dates des rapport.
     *
     * @param reportData les données du rapport.
     * @return une table des données.
     */
    private PdfPTable createDatesTable(final TXA100ReportData reportData) {
        final PdfPTable installationDetailInnerTable = new PdfPTable(1);
        final String modificationDate = formatDate(reportData.getInstallationReportDO().getModificationDate());
        final PdfPCell modificationDateCell = createCoverPdfPCell(buildDateParagraph("date.modification.label", modificationDate), 1);
        installationDetailInnerTable.addCell(modificationDateCell);
        // The printing date is the time this view is generated, not a value from the report data.
        final String printingDate = formatDate(new DateTime());
        final PdfPCell printingDateCell = createCoverPdfPCell(buildDateParagraph("pdf.generator.date.printing.label", printingDate), 1);
        installationDetailInnerTable.addCell(printingDateCell);
        return installationDetailInnerTable;
    }

    /**
     * Construction d'un paragraph comprenant un label (text) traduit et une valeur.
     *
     * @param left un label à traduire
     * @param right une valeur
     * @return le paragraph
     */
    private Paragraph buildTopParagraph(final String left, final String right) {
        // The label is blue and the value black, with the whole line right-aligned.
        final Paragraph paragraph = buildTableContentParagraph(left, ReportFont.COVER_LABEL_FONT_2, ReportColor.BLUE, right,
                ReportFont.COVER_FONT, ReportColor.BLACK);
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Construction d'un paragraph comprenant un label traduit et une valeur propre a la section des dates.
     *
     * @param left un label à traduire
     * @param right une valeur
     * @return un paragraph
     */
    private Paragraph buildDateParagraph(final String left, final String right) {
        final Paragraph paragraph = buildTableContentParagraph(left, ReportFont.DATE_COVER_TITLE_FONT, ReportColor.BLUE, right,
                ReportFont.DATE_COVER_FONT, ReportColor.BLACK);
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Construction d'un paragraph alignée à gauche comprenant un label (text) traduit et une valeur.
     *
     * @param left un label à traduire
     * @param right une valeur
     * @return le paragraph
     */
    private Paragraph buildTableContentParagraph(final String left, final String right) {
        // Unlike the top and date variants, both label and value are black and the line is
        // left-aligned.
        final Paragraph paragraph = buildTableContentParagraph(left, ReportFont.COVER_LABEL_FONT_2, ReportColor.BLACK, right,
                ReportFont.COVER_FONT, ReportColor.BLACK);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        return paragraph;
    }

    /**
     * Construction d'un paragraph comprenant un label (text) traduit et une valeur avec du tyle défini par l'utilisateur.
     *
     * @param left un label à traduire
     * @param leftReportFont - left font
     * @param leftReportColor - left color
     * @param right une valeur
     * @param rightReportFont - right font
     * @param rightReportColor - right color
     * @return le paragraph
     */
    private Paragraph buildTableContentParagraph(final String left, final ReportFont leftReportFont, final ReportColor leftReportColor,
            final String right, final ReportFont rightReportFont, final ReportColor rightReportColor) {
        final Paragraph paragraph = new Paragraph();
        // The label passes through createTitleString, so it gets a trailing ":". The value is
        // prefixed with a space.
        paragraph.add(buildPhrase(fontService.getFont(leftReportFont, leftReportColor), createTitleString(left)));
        paragraph.add(buildPhrase(fontService.getFont(rightReportFont, rightReportColor), " ", right));
        return paragraph;
    }

    /**
     * @param data the data to add to this cover view writer
     * @return true
     */
    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        // The cover is always part of the report, whatever the data holds.
        return true;
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.COVER;
    }

    @Override
    protected Phrase getTitle() {
        return buildPhrase(fontService.getFont(ReportFont.DOCUMENT_TITLE_FONT, ReportColor.BLACK), "pdf.generator.title.label");
    }

    @Override
    public Rectangle getMargin() {
        return PdfGeneratorConstants.COVER_MARGIN;
    }

    /**
     * Weight of the cover in the progression.
     *
     * @return 1.
     */
    @Override
    public int getProgressWeight() {
        // Compared with 10 for the input channel details view, the cover counts for little in
        // overall progress.
        return 1;
    }

}
