/*
 * Sets the contract for each report page writer: append its content, say whether it belongs in the
 * report, and expose order, margin, progress interval and weight. Comparable lets writers be
 * sorted.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

public interface PdfViewWriter extends Comparable<PdfViewWriter> {
	public void appendView(final Document document, final TXA100ReportData reportData, final PdfWriter pdfWriter);

	public boolean shouldBeAddedToReport(final TXA100ReportData data);

	public ViewWriterOrder getOrder();

	public Rectangle getMargin();

	public void setProgressInterval(float progressStart, float progressEnd);

	int getProgressWeight();

}
