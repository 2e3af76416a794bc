/*
 * Assembles a report table in two layers. Header and content cells go into an inner table with the
 * given relative column widths, and getTable wraps that inner table in one blue-bordered cell of a
 * one-column outer table. Add header cells first, then content rows, then call getTable once,
 * because each further call adds the inner table again as another row.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils;

import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TXA100PdfPTableBuilder {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final PdfPTable innerTable;
    private final PdfPTable table;

    private TXA100PdfPTableBuilder(float tableWith, int numColumns) {
        table = new PdfPTable(1);
        table.setComplete(false);
        innerTable = new PdfPTable(numColumns);
        innerTable.setWidthPercentage(100);
        innerTable.getDefaultCell().setUseAscender(true);
        innerTable.getDefaultCell().setUseDescender(true);
        // The first row repeats wherever the table breaks across pages, so the header cells must
        // fill exactly that row. For three columns that means three colSpan-1 cells or one
        // colSpan-3 cell.
        innerTable.setHeaderRows(1);
        table.setTotalWidth(tableWith);
        table.setWidthPercentage(100);
    }

    public TXA100PdfPTableBuilder(float tableWith, final float[] relativeWidths) {
        this(tableWith, relativeWidths.length);
        try {
            innerTable.setWidths(relativeWidths);
        } catch (DocumentException e) {
            logger.error("Error during table initialization", e);
        }
    }

    public void addHeaderCell(Phrase... phrases) {
        addHeaderCell(1, phrases);
    }

    public void addHeaderCell(int colSpan, Phrase... phrases) {

        PdfPCell cell = GenericComponentFactory.createReportHeaderCell();
        if (phrases.length > 0) {
            for (Phrase ph : phrases) {
                cell.addElement(ph);
            }
        }
        cell.setColspan(colSpan);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(2f);
        addCell(cell);
    }

    public void addCell(PdfPCell cell) {
        innerTable.addCell(cell);
    }

    public PdfPTable getTable() {
        PdfPCell innerTableCell = new PdfPCell(innerTable);
        innerTableCell.setBorderColor(ReportColor.BLUE.getBaseColor());
        table.addCell(innerTableCell);
        table.setComplete(true);
        return table;
    }

    /**
     * Adds the given table as one row of the whole table.
     * 
     * @param line
     * @param colSpan
     */
    public void addLinesToKeepTogetherIfPossible(PdfPTable line, int colSpan) {
        // Asks iText to avoid splitting the nested table across pages where it can. A colSpan
        // equal to the column count makes it fill the whole row under a blue top border.
        line.setKeepTogether(true);
        PdfPCell lineCell = GenericComponentFactory.createPdfReportContentCellWithTopBorder(colSpan, 1);
        // Zero padding lets the nested table reach the edges of the cell.
        lineCell.setPadding(0);
        lineCell.addElement(line);
        addCell(lineCell);
    }

}
