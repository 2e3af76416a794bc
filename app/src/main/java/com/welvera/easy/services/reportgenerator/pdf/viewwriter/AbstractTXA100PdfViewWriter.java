/*
 * Supplies shared rendering helpers for PDF report views. appendView records the report language
 * and sets the header title from the subclass's getTitle. Because every phrase builder translates
 * its content using that language, appendView has to run before the phrases are built. Each
 * build*Phrase method translates its string pieces one by one, concatenates them, and pairs the
 * result with a font and color from fontService. compareTo orders views by the ordinal of
 * getOrder.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTXA100PdfViewWriter implements PdfViewWriter {

  /**
   * getClass() makes the logger carry the runtime subclass name; subclasses and the channels
   * view's ProgressTimer log through this field.
   */
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  protected PdfFontService fontService;
  private TranslationManager translationServiceManager;
  private HeaderFooterEventHelper headerFooterEventHelper;
  /**
   * Language of the current report, set on each appendView; it is null before the first call, and
   * that null is what gets passed to translation lookups.
   */
  private String language;

  public AbstractTXA100PdfViewWriter(PdfFontService fontService, TranslationManager translationServiceManager,
      HeaderFooterEventHelper headerFooterEventHelper) {
    this.fontService = fontService;
    this.translationServiceManager = translationServiceManager;
    this.headerFooterEventHelper = headerFooterEventHelper;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.easy.services.reportgenerator.pdf.viewwriter.PdfViewWriter#appendView(com.itextpdf.text.Document,
   * com.welvera.easy.services.reportgenerator.data.TXA100ReportData, com.itextpdf.text.pdf.PdfWriter)
   */
  @Override
  public void appendView(Document document, TXA100ReportData reportData, PdfWriter pdfWriter) {
    this.language = reportData.getLanguage();
    setHeaderTitle();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.easy.services.reportgenerator.pdf.viewwriter.PdfViewWriter#getMargin()
   */
  @Override
  public Rectangle getMargin() {
    return PdfGeneratorConstants.CONTENT_MARGIN;
  }

  /**
   * A null or empty key skips the lookup. If no translation is found, the key itself is returned,
   * and a null key becomes "", so the result is never null.
   */
  private String translate(String key) {
    String translatedString = null;
    if (!Strings.isNullOrEmpty(key)) {
      translatedString = translationServiceManager.translate(language, key);
    }
    if (translatedString == null) {
      if (key != null) {
        translatedString = key;
      } else {
        translatedString = "";
      }
    }
    return translatedString;
  }

  /**
   * Each key is translated on its own and the results are joined with the translated separator. A
   * null or empty keys array gives "", and the separator is looked up even when it is "".
   */
  protected String translateAndAppend(String separatorKey, String... keys) {
    Collection<String> translatedStrings = translate(keys);
    String concatenedString = "";
    if (!isArrayNullOrEmpty(keys)) {
      concatenedString = Joiner.on(translate(separatorKey)).join(translatedStrings);
    }
    return concatenedString;
  }

  private Collection<String> translate(String[] keys) {
    Collection<String> translatedStrings = new ArrayList<String>();
    if (!isArrayNullOrEmpty(keys)) {
      for (String key : keys) {
        translatedStrings.add(translate(key));
      }
    }
    return translatedStrings;
  }

  /**
   * A count of 0, 1 or any negative value selects the singular key; 2 and above select the plural
   * key.
   */
  protected String translate(int count, String singularKey, String pluralKey) {
    return translate(count <= 1 ? singularKey : pluralKey);
  }

  protected void appendTableToDocument(Document document, TXA100PdfPTableBuilder tableBuilder) {
    addTable(document, tableBuilder.getTable());
  }

  /**
   * A DocumentException is logged rather than rethrown, so the view loses this element but report
   * generation goes on.
   */
  protected void addTable(Document document, Element element) {
    try {
      document.add(element);
    } catch (DocumentException e) {
      logger.error("An error occurs when adding table", e);
    }
  }

  /**
   * The build*Phrase methods differ only in font and color; separator and parameter name phrases
   * share the bold black font, while linked channel phrases use blue.
   */
  protected Phrase buildTableChannelIconPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.ICON_TABLE_CONTENT_FONT, ReportColor.BLACK));
  }

  protected Phrase buildTableHeaderIconPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.ICON_TABLE_HEADER_FONT, ReportColor.WHITE));
  }

  protected Phrase buildTableHeaderPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.TABLE_HEADER_FONT, ReportColor.WHITE));
  }

  protected Phrase buildParametersNamePhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLACK));
  }

  protected Phrase buildSeparatorPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLACK));
  }

  protected Phrase buildParametersValuePhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.ITALIC_TABLE_CONTENT_FONT, ReportColor.BLACK));
  }

  protected Phrase buildHeaderTitlePhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.VIEW_TITLE_FONT, ReportColor.BLACK));
  }

  protected Phrase buildProductAndChannelNamePhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.TABLE_CONTENT_FONT, ReportColor.BLACK));
  }

  protected Phrase buildProductAndChannelDescriptionPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.ITALIC_TABLE_CONTENT_FONT, ReportColor.BLACK));
  }

  protected Phrase buildLinkedChannelsCounterPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLUE));
  }

  protected Phrase buildLinkedChannelsCounterIconPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.ICON_TABLE_CONTENT_FONT, ReportColor.BLUE));
  }

  /**
   * An empty separator key makes translateAndAppend concatenate the translated pieces directly,
   * because translating "" returns "".
   */
  private String concatenateAndTranslateString(String... content) {
    return translateAndAppend("", content);
  }

  protected Phrase buildCoverLabelsPhrase(String... content) {
    return createNewPhrase(concatenateAndTranslateString(content),
        fontService.getFont(ReportFont.COVER_LABEL_FONT, ReportColor.BLUE));
  }

  protected Phrase buildPhrase(Font font, String... content) {
    return createNewPhrase(concatenateAndTranslateString(content), font);
  }

  private boolean isArrayNullOrEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

  private Phrase createNewPhrase(String content, Font font) {
    return new Phrase(content, font);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.easy.services.reportgenerator.pdf.viewwriter.PdfViewWriter#shouldBeAddedToReport(com.welvera.easy.services .reportgenerator.data.TXA100ReportData)
   */
  @Override
  public abstract boolean shouldBeAddedToReport(TXA100ReportData reportData);

  private void setHeaderTitle() {
    headerFooterEventHelper.setDocumentTitle(getTitle());
  }

  protected abstract Phrase getTitle();

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.easy.services.reportgenerator.pdf.viewwriter.PdfViewWriter#compareTo(com.welvera.easy.services.reportgenerator .pdf.viewwriter.PdfViewWriter)
   */
  @Override
  public int compareTo(PdfViewWriter other) {
    // Ordinals are small, so the subtraction cannot overflow; a negative result means this view's
    // order comes before the other's.
    return getOrder().ordinal() - other.getOrder().ordinal();
  }

  /**
   * The header and content variants pass the same character but use different icon fonts, white
   * for headers and black for content.
   */
  protected Phrase getOutputIconForHeader() {
    return buildTableHeaderIconPhrase("\ue67b");
  }

  protected Phrase getOutputIconForContent() {
    return buildTableChannelIconPhrase("\ue67b");
  }

  protected Phrase getParameterIconForHeader() {
    return buildTableHeaderIconPhrase("\ue684");
  }

  protected Phrase getInputIconForHeader() {
    return buildTableHeaderIconPhrase("\ue64a");
  }

  protected Phrase getInputIconForContent() {
    return buildTableChannelIconPhrase("\ue64a");
  }

  /**
   * The column count comes from widths.length, so setWidths receives a matching array; width
   * percentage 100 stretches the line over the available width.
   */
  protected PdfPTable createLineTable(float[] widths) {
    PdfPTable line = new PdfPTable(widths.length);
    try {
      line.setWidths(widths);
      line.setWidthPercentage(100);
    } catch (DocumentException e) {
      logger.error("Error when create new line", e);
    }
    return line;
  }

  /**
   * Day/month/year, then the time on a 24-hour clock, separated by " - ".
   */
  protected String formatDate(DateTime date) {
    return DateTimeFormat.forPattern("dd/MM/YYYY - HH:mm").print(date);
  }
  
  @Override
  public void setProgressInterval(float min, float max){
    logger.debug("progress interval min {} max {}",min,max);
  }
}
