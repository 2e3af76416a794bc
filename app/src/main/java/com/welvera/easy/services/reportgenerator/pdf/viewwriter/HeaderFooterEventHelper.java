package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Strings;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event helper use to generate headers on the first and the next pages. Handles total pages in footers.
 *
 */
public class HeaderFooterEventHelper extends PdfPageEventHelper {

    /**
     * Les logs.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private PdfFontService fontService;

    private TranslationManager translationServiceManager;

    private Phrase documentTitle = null;

    private int pagenumber;

    private String language;

    private TXA100ReportData reportData;

    private Image coverEasyLogo;

    private Image coverWelveraLogo;

    private Image contentEasyLogo;

    private Image contentWelveraLogo;

    /**
     * Filled only in onCloseDocument. Every footer draws this same template, so the final page
     * count appears on all pages even though it is unknown while they are written.
     */
    private PdfTemplate total = null;

    /**
     * service Constructor.
     *
     * @param componentContext component context
     * @param fontService the pdf font service
     * @param translationServiceManager translation service manager
     */
    public HeaderFooterEventHelper(final ComponentContext componentContext,
            final PdfFontService fontService, final TranslationManager translationServiceManager) {
        super();
        this.fontService = fontService;
        this.translationServiceManager = translationServiceManager;
        // The cover logos load first, so a failure on the content logos still leaves the cover
        // logos usable. Any logo not reached stays null, and the helper is still constructed.
        try {
            initializeCoverLogos(componentContext);
            initializeContentLogos(componentContext);
        } catch (BadElementException | IOException e) {
            logger.error("An error occurs when trying to activate " + HeaderFooterEventHelper.class, e);
        }
    }

    /**
     * Les logos de contenu sont ceux utilisés sur les pages des vues.
     *
     * @param componentContext - le composant context
     * @throws BadElementException - si une erreur survient lors de l'appel de la méthode {@link Image#getInstance(java.net.URL)}.
     * @throws IOException - si une erreur survient lors de la crétion de l'url de la ressource logo.
     */
    private void initializeContentLogos(final ComponentContext componentContext) throws BadElementException, IOException {
        // The same image files are loaded again as separate Image instances, so each keeps its own
        // scale and absolute position. Content logos use 15% and 5%, cover logos use 32% and 10%.
        contentEasyLogo = Image.getInstance(componentContext.getBundleContext().getBundle()
                .getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_easy.png"));
        contentEasyLogo.scalePercent(15);

        contentWelveraLogo = Image.getInstance(componentContext.getBundleContext().getBundle()
                .getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_welvera.png"));
        contentWelveraLogo.scalePercent(5);
    }

    /**
     * Les logos de cover sont ceux utilisés sur les pages de couverture.
     *
     * @param componentContext - le composant context
     * @throws BadElementException - si une erreur survient lors de l'appel de la méthode {@link Image#getInstance(java.net.URL)}.
     * @throws IOException - si une erreur survient lors de la crétion de l'url de la ressource logo.
     */
    private void initializeCoverLogos(final ComponentContext componentContext) throws BadElementException, IOException {
        coverEasyLogo = Image.getInstance(componentContext.getBundleContext().getBundle()
                .getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_easy.png"));
        coverEasyLogo.scalePercent(32);

        coverWelveraLogo = Image.getInstance(componentContext.getBundleContext().getBundle()
                .getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_welvera.png"));
        coverWelveraLogo.scalePercent(10);
    }

    /**
     * Fonction d'initialisation de la classe.
     *
     * @param reportData
     */
    public void initializeInstallationData(final TXA100ReportData reportData) {
        // Must run before the first content page ends, because the footer reads the installation
        // name from reportData and translate() uses this language.
        this.reportData = reportData;
        language = reportData.getLanguage();
    }

    /**
     * Init the number of pages to 0 when a document is opened.
     *
     * @param writer - pdf writer
     * @param document - the pdf document
     */
    public void onOpenDocument(final PdfWriter writer, final Document document) {
        // Resetting the counter lets one helper serve several documents. The 28 x 18 template is
        // the box the total page count is later written into.
        pagenumber = 0;
        total = writer.getDirectContent().createTemplate(28, 18);
    }

    /**
     * On open new page, updates number of pages.
     *
     * @param writer - pdf writer
     * @param document - the pdf document
     */
    @Override
    public void onStartPage(final PdfWriter writer, final Document document) {
        // The counter is raised when a page starts, so onEndPage sees the number of the page being
        // closed. The cover page (1) gets no blue line.
        pagenumber++;
        if (pagenumber > 1) {
            addBlueLineSeparator(document);
        }
    }

    /**
     * Normally used at the end of a page. Add header and footer on the first page.
     *
     * @param writer the pdf writer
     * @param document the pdf doc
     */
    private void addFirstHeader(final PdfWriter writer, final Document document) {
        try {
            // x is (left + right) / 4.5. For example, with left 30 and right 565 the logo starts
            // at 595 / 4.5 ≈ 132.2. y is 125 below the content top.
            coverEasyLogo.setAbsolutePosition((PdfGeneratorConstants.CONTENT_PAGE.getLeft() + PdfGeneratorConstants.CONTENT_PAGE.getRight()) / 4.5f,
                    PdfGeneratorConstants.CONTENT_PAGE.getTop() - 125);
            document.add(coverEasyLogo);
        } catch (DocumentException e) {
            logger.error("An error occurs when trying to add coverEasyLogo", e);
        }

        // The title box runs from the page centre to 250 units right of it, and from 100 to 10
        // below the top. Title text that does not fit this box is not drawn.
        Rectangle r = new Rectangle(getCenterPosition(PdfGeneratorConstants.CONTENT_PAGE), PdfGeneratorConstants.CONTENT_PAGE.getTop() - 100,
                getCenterPosition(PdfGeneratorConstants.CONTENT_PAGE) + 250, PdfGeneratorConstants.CONTENT_PAGE.getTop() - 10);
        final ColumnText c = new ColumnText(writer.getDirectContent());
        c.setSimpleColumn(r.getLeft(), r.getBottom(), r.getRight(), r.getTop());
        c.addElement(documentTitle);
        try {
            c.go();
        } catch (DocumentException e) {
            logger.error("An error occurs when trying to add document title", e);
        }

        try {
            // Placed 30 units left of the centre and 20 above the content bottom.
            coverWelveraLogo.setAbsolutePosition(getCenterPosition(PdfGeneratorConstants.CONTENT_PAGE) - 30,
                    PdfGeneratorConstants.CONTENT_PAGE.getBottom() + 20);
            document.add(coverWelveraLogo);
        } catch (DocumentException e) {
            logger.error("An error occurs when trying to add coverWelveraLogo", e);
        }
    }

    private float getLogoTopPosition(Rectangle rect) {
        return rect.getTop() - 40;
    }

    /**
     * Grosso-modo, on ajoute :<br>
     * * Un header (titre + logo easy)<br>
     * * Un footer (avec le numéro de page).<br>
     * . <br>
     *
     * @param writer the pdf writer
     * @param document the pdf doc
     */
    private void addOtherHeader(final PdfWriter writer, final Document document) {
        final Rectangle rect = PdfGeneratorConstants.CONTENT_PAGE;

        // showTextAligned draws a single line without wrapping, centred 35 units below the content
        // top. documentTitle must be set before any page ends.
        ColumnText.showTextAligned(writer.getDirectContent(),
                Element.ALIGN_CENTER, documentTitle, getCenterPosition(rect),
                rect.getTop() - 35, 0);

        addPageNumberFooterPart(document, writer, rect);

        try {
            contentEasyLogo.setAbsolutePosition(rect.getLeft(), getLogoTopPosition(rect));
            document.add(contentEasyLogo);
        } catch (DocumentException e) {
            logger.error("An error occurs when trying to add contentEasyLogo", e);
        }
    }

    /**
     * Création d'une ligne bleue utilisée comme séparateur en haut des pages.
     *
     * @param document - le document pdf
     */
    private void addBlueLineSeparator(final Document document) {
        try {
            final PdfPTable blueLine = GenericComponentFactory.createBlueLine(12);
            blueLine.setSpacingAfter(16);
            document.add(blueLine);
        } catch (final DocumentException e) {
            logger.error("An error occurs when trying to add blue line separator", e);
        }

    }

    /**
     * Ajout du numéro de page sur le footer d'une page du pdf. Deuxième partie : footer.
     *
     * @param document the pdf doc
     * @param writer the pdf writer
     * @param rect the page rectangle
     */
    private void addPageNumberFooterPart(final Document document, final PdfWriter writer, final Rectangle rect) {
        // The page number, installation name and Welvera logo share the bottom band. The name and
        // logo both sit 18 units below the content bottom.
        addFooterPageNumber(writer, rect);
        addFooterInstallationName(writer, rect);

        //Welvera logo
        try {
            contentWelveraLogo.setAbsolutePosition(rect.getLeft(), rect.getBottom() - 18);
            contentWelveraLogo.setTransparency(new int[] { 0xF0, 0x80 });
            document.add(contentWelveraLogo);
        } catch (final DocumentException e) {
            logger.error("An error occurs when trying to add contentWelveraLogo", e);
        }
    }

    /**
     * Le nom d'installation reposant sur le footer d'une page.
     *
     * @param writer - le pdf writer
     * @param rect - le rectangle des bornes
     */
    private void addFooterInstallationName(final PdfWriter writer, final Rectangle rect) {
        // The text reads "<translated label> : <installation name>". reportData must already be
        // set through initializeInstallationData.
        ColumnText.showTextAligned(writer.getDirectContent(),
                Element.ALIGN_CENTER,
                new Phrase(translate("installation.reporting.label") + " " + ":" + " "
                        + this.reportData.getInstallationReportDO().getInstallation().getName(),
                        fontService.getFont(ReportFont.FOOTER_INSTALLATION_NAME_FONT, ReportColor.GREY)),
                getCenterPosition(rect),
                rect.getBottom() - 18, 0);
    }

    /**
     * Footer nb de page avec template et table.
     *
     * @param writer the pdf writer
     * @param rect the page rectangle
     */
    private void addFooterPageNumber(final PdfWriter writer, final Rectangle rect) {
        final PdfPTable table = createPageNumberTable();

        final PdfPCell cell = createCurrentPageCell();
        table.addCell(cell);

        final PdfPCell cellSep = createPageNumberSeparatorCell();
        table.addCell(cellSep);

        final PdfPCell c = createTotalPageNumberCell();
        table.addCell(c);

        // Rows 0 to -1 write every row. Column widths add up to 40 + 4 + 15 = 59, so starting at
        // right - 50 the table ends 9 units past the content right edge.
        table.writeSelectedRows(0, -1, rect.getRight() - 50, rect.getBottom(), writer.getDirectContent());
    }

    /**
     * Total page number.
     *
     * @return cell
     */
    private PdfPCell createTotalPageNumberCell() {
        // Wrapping the shared template as an image lets the cell show whatever is written into the
        // template at close time. If the image cannot be created, the result is null.
        PdfPCell cell = null;
        try {
            final Image i = Image.getInstance(total);
            i.setAlignment(Element.ALIGN_LEFT);
            cell = new PdfPCell(i);
            cell.setBorder(0);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPadding(0);
        } catch (BadElementException e) {
            logger.error("Error when create total page number cell", e);
        }
        return cell;
    }

    /**
     * Page number separator (/).
     *
     * @return separator (/).
     */
    private PdfPCell createPageNumberSeparatorCell() {
        final PdfPCell cellSep = new PdfPCell();
        cellSep.setBorder(0);
        cellSep.setPadding(0);

        final Paragraph pSep = new Paragraph(new Phrase("/", fontService.getFont(ReportFont.FOOTER_PAGE_NUMBER_FONT, ReportColor.BLUE)));
        pSep.setAlignment(Element.ALIGN_CENTER);

        cellSep.addElement(pSep);
        return cellSep;
    }

    /**
     * Creates current page cell.
     *
     * @return the cell
     */
    private PdfPCell createCurrentPageCell() {
        final PdfPCell cell = new PdfPCell();
        cell.setBorder(0);
        cell.setPadding(0);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Right-aligned, so the current number sits against the "/" separator.
        final Paragraph p = new Paragraph(new Phrase(String.format("%d", pagenumber), fontService.getFont(ReportFont.FOOTER_PAGE_NUMBER_FONT, ReportColor.BLUE)));
        p.setAlignment(Element.ALIGN_RIGHT);
        cell.addElement(p);
        return cell;
    }

    /**
     * Page number table.
     *
     * @return table
     */
    private PdfPTable createPageNumberTable() {
        final PdfPTable table = new PdfPTable(3);
        try {
            // Widths are in absolute units. setLockedWidth makes the table use them instead of a
            // percentage of the page width.
            table.setTotalWidth(new float[] { 40, 4, 15 });
        } catch (final DocumentException e1) {
            logger.error("Error when creatingPageNumberTable", e1);
        }
        table.setLockedWidth(true);
        table.getDefaultCell().setFixedHeight(20);
        return table;
    }

    /**
     * Gets the center position.
     *
     * @param rect Rectangle
     * @return The center position
     */
    private float getCenterPosition(final Rectangle rect) {
        return (rect.getLeft() + rect.getRight()) / 2;
    }

    /**
     * Normally used at the end of a page. Add header and footer (page number) on each page but the first.
     *
     * @param writer the pdf writer
     * @param document the pdf doc
     */
    @Override
    public void onEndPage(final PdfWriter writer, final Document document) {
        // Page 1 gets the cover layout. Every later page gets the title, page-number footer and
        // content logos.
        if (pagenumber > 1) {
            addOtherHeader(writer, document);
        } else {
            addFirstHeader(writer, document);
        }
    }

    /**
     * Permet l'ajout des nombres de pages totale.
     */
    @Override
    public void onCloseDocument(final PdfWriter writer, final Document document) {
        // At close the writer is already one past the last page, hence the -1. For example, after
        // 12 pages it reports 13 and "12" is written. The text is drawn at the template origin.
        ColumnText.showTextAligned(total, Element.ALIGN_LEFT, new Phrase(String.valueOf(writer.getPageNumber() - 1), fontService.getFont(
                ReportFont.FOOTER_PAGE_NUMBER_FONT, ReportColor.BLUE)),
                0, 0, 0);
    }

    /**
     * Traduction des chaines.
     *
     * @param key - clé
     * @return le texte traduit
     */
    private String translate(String key) {
        // Returns null for a null or empty key. Returns the key itself when no translation exists.
        String translatedString = null;
        if (!Strings.isNullOrEmpty(key)) {
            translatedString = this.translationServiceManager.translate(this.language, key);
            if (translatedString == null) {
                translatedString = key;
            }
        }
        return translatedString;
    }

    /**
     * Setter.
     *
     * @param documentTitle document title
     */
    public void setDocumentTitle(final Phrase documentTitle) {
        // Must be set before the first page ends, because both header layouts draw this phrase.
        this.documentTitle = documentTitle;
    }
}
