/*
 * Renders a PDF table of channels for one report view and reports generation progress through
 * EventAdmin while doing so. appendView sizes a table builder to the page width, lets the subclass
 * add header rows, and then adds one small line table per non-device channel. Before a channel's
 * cells, a full-width separator row is added whenever the grouping key for the current layout
 * strategy differs from the previous channel's key. Progress posts cover the lower half of the
 * interval from setMinMaxProgress or setProgressInterval while lines are built. A pooled
 * ProgressTimer then covers the upper half until appendView stops it after the table is added.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Joiner;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.service.event.EventAdmin;

public abstract class AbstractPdfChannelsViewWriter extends AbstractTXA100PdfViewWriter {

  private EventAdmin eventAdmin;
  private ThreadPoolManager threadPoolManager;
  /**
   * Grouping key of the last separator row written; reset to null for each view so that the first
   * channel always opens a group.
   */
  protected String groupSeparator;
  private float minProgress;
  private float maxProgress;
  /**
   * Timer started at the end of appendLines; appendView raises its stop flag once the table has
   * been added to the document.
   */
  private ProgressTimer progressTimer;

  public AbstractPdfChannelsViewWriter(PdfFontService fontService, TranslationManager translationServiceManager,
      HeaderFooterEventHelper headerFooterEventHelper, EventAdmin eventAdmin, ThreadPoolManager threadPoolManager) {
    super(fontService, translationServiceManager, headerFooterEventHelper);
    this.eventAdmin = eventAdmin;
    this.threadPoolManager = threadPoolManager;
  }
  
  /**
   * Sets the same interval as setProgressInterval, but skips the base class call, which only logs.
   */
  public void setMinMaxProgress(float min, float max){
    this.minProgress = min;
    this.maxProgress = max;
  }

  @Override
  public void appendView(Document document, TXA100ReportData reportData, PdfWriter pdfWriter) {
    super.appendView(document, reportData, pdfWriter);
    // Without this reset, a view whose first key matched the last key of the previous view would
    // get no opening separator.
    groupSeparator = null;
    // init Table construction
    TXA100PdfPTableBuilder tableBuilder = new TXA100PdfPTableBuilder(document.right() - document.left(),
        getColumnsRelativesWidths());
    // appends headers to table
    appendHeaders(reportData, tableBuilder);
    // appends data to table
    if(!getChannels(reportData).isEmpty()){
      appendLines(reportData, tableBuilder, getChannels(reportData));
    }else{
      // With no channels, one empty content cell spanning every column with a top border replaces
      // the lines, and appendLines, which starts the timer, is not called.
      tableBuilder.addCell(GenericComponentFactory.createPdfReportContentCellWithTopBorder(getColumnsRelativesWidths().length, 1));
    }    
    
    // add table to document
    appendTableToDocument(document, tableBuilder);
    if(progressTimer != null ){
      progressTimer.stop = true;
    }
  }

  protected abstract void appendHeaders(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder);

  protected abstract Collection<ChannelReportDO> getChannels(TXA100ReportData reportData);

  /**
   * The description line joins location and use or function with " - ", dropping location in
   * TOPOLOGY layout and use in USAGE layout, since those values already appear in the separator
   * rows. Every piece, including the channel name, goes through translation lookup and falls back
   * to the text itself.
   */
  protected Paragraph getChannelDescriptionParagraph(TXA100ReportData reportData, ChannelReportDO channel,
      int linkedChannelsCount) {
    Paragraph paragraph = new Paragraph();
    paragraph.add(buildProductAndChannelNamePhrase(channel.getName()));
    List<String> description = new ArrayList<String>();
    if (!ReportLayoutStrategy.TOPOLOGY.equals(getViewLayoutStrategy(reportData))) {
      description.add(channel.getTranslatedLocation());
    }
    if (!ReportLayoutStrategy.USAGE.equals(getViewLayoutStrategy(reportData))) {
      description.add(channel.getDisplayUseOrFunction());
    }
    paragraph.add(buildProductAndChannelDescriptionPhrase("\n", Joiner.on(" - ").join(description)));
    paragraph.setLeading(2, 1);
    // A positive count adds, on a new line, the count and a space in blue bold, followed by a blue
    // icon-font character.
    if (linkedChannelsCount > 0) {
      paragraph.add(buildLinkedChannelsCounterPhrase("\n" + linkedChannelsCount, " "));
      paragraph.add(buildLinkedChannelsCounterIconPhrase("\uE656"));
    }
    return paragraph;
  }

  protected Paragraph getLinkedChannelDescriptionParagraph(ChannelReportDO channel) {
    Paragraph paragraph = new Paragraph();
    paragraph.add(buildProductAndChannelNamePhrase(channel.getName()));
    paragraph.add(buildParametersValuePhrase("\n", channel.getTranslatedLocation()));
    paragraph.setLeading(2, 1);
    return paragraph;
  }

  /**
   * Adding the phrase with addElement switches the cell to composite mode, where the cell's own
   * leading of 1 fixed and 0 multiplied controls line spacing.
   */
  protected final PdfPCell createChannelIconCell(ChannelReportDO channel) {
    Phrase iconPhrase = buildTableChannelIconPhrase(channel.getDisplayIcon());
    PdfPCell cell = GenericComponentFactory.createPdfReportContentCell();
    cell.setPadding(2);
    cell.setLeading(1, 0);
    cell.addElement(iconPhrase);
    return cell;
  }

  /**
   * Lines use the first half of the interval. With min 0.2, max 0.6 and four channels, the third
   * line has stepProgress = 2/4*0.5 = 0.25 and posts 0.75*0.2 + 0.25*0.6 = 0.3.
   */
  protected final void appendLines(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder, Collection<ChannelReportDO> channelsDO) {
    int step = 0;
    float linesAppendingCoeff = 0.5f;
    for (ChannelReportDO channel : channelsDO) {
      // Device channels get no line and do not advance step, but the divisor is still the full
      // collection size, so skipped devices keep progress below the midpoint.
      if (!channel.getChannel().isDevice()) {
        float stepProgress = (float) (step++) / channelsDO.size() * linesAppendingCoeff;
        eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent(
            "generateReportInProgress", 
            (1 - stepProgress) * minProgress + stepProgress * maxProgress));
        appendLine(reportData, tableBuilder, channel);
      }
    }
    // The timer gets the remaining half of the interval and at most 60 one-second ticks, and it
    // runs on the pool while the table is added to the document.
    progressTimer = new ProgressTimer(1-linesAppendingCoeff, 60);
    threadPoolManager.execute(progressTimer,ProgressTimer.class.getCanonicalName());
  }
  
  protected abstract void buildLine(TXA100ReportData reportData, PdfPTable table, ChannelReportDO channel);

  /**
   * Only TOPOLOGY, USAGE and REFERENCE produce separators; any other strategy reaches the default
   * branch and adds none.
   */
  private void appendGroupSeparator(TXA100ReportData reportData, PdfPTable table, ChannelReportDO channel) {
    Phrase newSeparator = null;
    ReportLayoutStrategy viewLayoutStrategy = getViewLayoutStrategy(reportData);
    switch (viewLayoutStrategy) {
    case TOPOLOGY:
      newSeparator = manageTopologyGroupSeparator(channel);
      break;
    case USAGE:
      newSeparator = manageUseGroupSeparator(channel);
      break;
    case REFERENCE:
      newSeparator = manageReferenceGroupSeparator(channel);
      break;
    default:
      break;
    }
    if (newSeparator != null) {
      appendGroupSeparator(table, newSeparator);
    }
  }

  /**
   * A separator is emitted only when the key differs from the previous channel's key, so equal
   * keys that are not adjacent produce the same separator again.
   */
  private Phrase manageReferenceGroupSeparator(ChannelReportDO channel) {
    Phrase newSeparator = null;
    String currentChannelGroupSeparator = channel.getProductCommercialReference();
    if (!currentChannelGroupSeparator.equals(groupSeparator)) {
      groupSeparator = currentChannelGroupSeparator;
      newSeparator = buildSeparatorPhrase(currentChannelGroupSeparator);
    }
    return newSeparator;
  }

  /**
   * The cell spans all columns and keeps only its bottom border, so it reads as a heading over the
   * line that follows.
   */
  private void appendGroupSeparator(PdfPTable table, Phrase newSeparator) {
    PdfPCell separatorCell = GenericComponentFactory.createPdfReportContentCell(getColumnsRelativesWidths().length, 1);
    separatorCell.setBorder(Rectangle.BOTTOM);
    separatorCell.addElement(newSeparator);
    table.addCell(separatorCell);
  }

  /**
   * In USAGE layout the separator carries the channel's icon before the label, which is why
   * addCurrentChannelFunctionIcon leaves the per-line icon cell empty in this layout.
   */
  private Phrase manageUseGroupSeparator(ChannelReportDO channel) {
    Phrase newSeparator = null;
    String currentChannelGroupSeparator = channel.getDisplayUseOrFunction();
    if (!currentChannelGroupSeparator.equals(groupSeparator)) {
      groupSeparator = currentChannelGroupSeparator;
      newSeparator = new Paragraph();
      newSeparator.add(buildTableChannelIconPhrase(channel.getDisplayIcon(), " "));
      newSeparator.add(buildSeparatorPhrase(currentChannelGroupSeparator));
    }
    return newSeparator;
  }

  private Phrase manageTopologyGroupSeparator(ChannelReportDO channel) {
    Phrase newSeparator = null;
    String currentChannelGroupSeparator = channel.getCompleteTranslatedLocationsPath();
    if (!currentChannelGroupSeparator.equals(groupSeparator)) {
      groupSeparator = currentChannelGroupSeparator;
      newSeparator = buildSeparatorPhrase(currentChannelGroupSeparator);
    }
    return newSeparator;
  }

  protected abstract ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData);

  /**
   * Putting the separator and the channel's cells in one line table lets the builder try to keep a
   * group heading on the same page as its first line.
   */
  protected void appendLine(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder, ChannelReportDO channel) {
    PdfPTable line = createLineTable(getColumnsRelativesWidths());
    appendGroupSeparator(reportData, line, channel);
    buildLine(reportData, line, channel);
    tableBuilder.addLinesToKeepTogetherIfPossible(line, getColumnsRelativesWidths().length);
  }

  protected final void addBlankCell(PdfPTable tableBuilder, int colspan) {
    PdfPCell cell = GenericComponentFactory.createPdfReportContentCell();
    cell.setColspan(colspan);
    tableBuilder.addCell(cell);
  }

  /**
   * In USAGE layout the cell is left empty, but it keeps the same padding, leading and rowspan, so
   * the column layout matches the other layouts.
   */
  protected final void addCurrentChannelFunctionIcon(TXA100ReportData reportData, PdfPTable tableBuilder, ChannelReportDO channel, Integer rowspan) {
    PdfPCell cell = null;
    // add function icon
    if (!ReportLayoutStrategy.USAGE.equals(getViewLayoutStrategy(reportData))) {
      cell = createChannelIconCell(channel);
      cell.setRowspan(rowspan);
      tableBuilder.addCell(cell);
    } else {
      cell = GenericComponentFactory.createPdfReportContentCell();
      cell.setPadding(2);
      cell.setLeading(1, 0);
      cell.setRowspan(rowspan);
      tableBuilder.addCell(cell);
    }
  }

  protected abstract float[] getColumnsRelativesWidths();
  
  @Override
  public void setProgressInterval(float min, float max){
    super.setProgressInterval(min,max);
    minProgress = min;
    maxProgress = max;
  }
  
  /**
   * Posts progress once per second, moving linearly from min to max, until timeInSec ticks have
   * passed or stop is set by another thread; stop is volatile so that write is seen.
   */
  private class ProgressTimer implements Runnable {

    private float min;
    private float max;
    private int timeInSec;
    private volatile boolean stop;

    public ProgressTimer(float coeff, int timeInSec){
      // With coeff 0.5, min 0.2 and max 0.6, the timer's min is 0.6 - 0.4*0.5 = 0.4, so its posts
      // rise from 0.4 toward 0.6 and reach at most 0.4 + 0.2*59/60.
      this.min = AbstractPdfChannelsViewWriter.this.maxProgress - (AbstractPdfChannelsViewWriter.this.maxProgress-AbstractPdfChannelsViewWriter.this.minProgress)*coeff;
      this.max = AbstractPdfChannelsViewWriter.this.maxProgress;
      this.timeInSec = timeInSec;
    }

    @Override
    public void run() {
      int sec = 0;
      while(sec < timeInSec && !stop ){
        try {
          Thread.sleep(1000);
          float stepProgress = ((float)(sec++))/timeInSec;
          AbstractPdfChannelsViewWriter.this.eventAdmin.postEvent(
              ReportGeneratorEventUtils.buildGenerationProgressEvent(
                  "generateReportInProgress", 
                  (1 - stepProgress) * min + stepProgress * max));
        } catch (InterruptedException e) {
          // The exception is thrown before sec++, so an interruption neither counts as a tick nor
          // ends the loop, and only stop or the tick count does.
          logger.debug("thread interrupted",e);
        }
      }
    }
  }
}
