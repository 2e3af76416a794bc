/*
 * Static factory for the iText table pieces shared by the PDF view writers: a blue horizontal
 * rule, content cells and header cells. Content cells are white and carry a blue border colour
 * that stays hidden until a variant turns a border on. Header cells are blue with a blue border.
 * Callers set content and any spans after creation.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils;

import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import java.awt.Color;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

public class GenericComponentFactory {

    private GenericComponentFactory() {
        // Factory
    }

    /**
     * Draws a full-width horizontal rule as a one-column table. Its single empty cell shows only a
     * 1-point blue bottom border, and spacingBefore is the gap above it.
     */
    public static PdfPTable createBlueLine(float spacingBefore) {
        PdfPTable table;
        // table containing blue line
        table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingBefore(spacingBefore);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.BOTTOM);
        cell.setBorderColorBottom(ReportColor.BLUE.getBaseColor());
        cell.setBorderWidthBottom(1.0f);
        table.addCell(cell);
        return table;
    }

    public static PdfPCell createPdfReportContentCell() {
        return createPdfReportContentCell(ReportColor.WHITE.getBaseColor(), ReportColor.BLUE.getBaseColor());
    }

    private static PdfPCell createPdfReportContentCell(Color backgroundColor, Color borderColor) {
        PdfPCell cell = new PdfPCell();
        cell.setBackgroundColor(backgroundColor);
        cell.setBorder(Rectangle.NO_BORDER);
        // The colour only shows once a border is enabled, as the top-border variant does.
        cell.setBorderColor(borderColor);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Leading is the fixed part plus the multiple times the font size, here 1 + 0 × size = 1
        // point for text added directly to the cell.
        cell.setLeading(1.0f, 0);
        cell.setPadding(4.0f);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        return cell;
    }

    public static PdfPCell createPdfReportContentCell(int colspan, int rowspan) {
        PdfPCell cell = createPdfReportContentCell();
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        return cell;
    }

    public static PdfPCell createPdfReportContentCellWithTopBorder(int colspan, int rowspan) {
        PdfPCell cell = createPdfReportContentCell();
        cell.setBorder(Rectangle.TOP);
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        return cell;
    }

    public static PdfPCell createReportHeaderCell() {
        return createReportHeaderCell(ReportColor.BLUE.getBaseColor(), ReportColor.BLUE.getBaseColor());
    }

    private static PdfPCell createReportHeaderCell(Color backgroundColor, Color borderColor) {
        PdfPCell cell = new PdfPCell();
        cell.setBackgroundColor(backgroundColor);
        cell.setBorderColor(borderColor);
        cell.setBorder(Rectangle.NO_BORDER);
        // setBorder replaces the earlier value, so only the bottom border remains, drawn in the
        // same blue as the background.
        cell.setBorder(Rectangle.BOTTOM);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        cell.setPadding(2f);
        return cell;
    }

}
