/*
 * Writes the notes page: each installation journal entry is printed as date, separator and comment
 * text, one table row per text line. Blank rows are then added to pad out the ruled area. Every
 * row is a cell in a single full-width column with only a grey bottom border, so the page looks
 * like lined paper. The page is always included.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.List;

public class PdfNotesViewWriter extends AbstractTXA100PdfViewWriter {

	/**
	 * This is the number of rows treated as one block of ruled lines; padding rounds the total row
	 * count within these blocks.
	 */
	private static final int NOTES_LINE_COUNT = 39;
	private static final int MIN_EMPTY_LINES = 10;
	private static final String DATE_SEPARATOR = " : ";

	public PdfNotesViewWriter(final PdfFontService fontService, final TranslationManager translationServiceManager,
			final HeaderFooterEventHelper headerFooterEventHelper) {
		super(fontService, translationServiceManager, headerFooterEventHelper);
	}

	@Override
	public void appendView(final Document document, final TXA100ReportData reportData, PdfWriter pdfWriter) {
		super.appendView(document, reportData, pdfWriter);
		List<JournalEntry> memos = getMemos(reportData);
		addTable(document, createNotesTable(memos));
	}

	private List<JournalEntry> getMemos(final TXA100ReportData reportData) {
		// A null journal becomes an empty list, so no memo rows are written and the page holds
		// only padding rows.
		return reportData.getInstallationReportDO().getInstallation().getJournal() == null ? new ArrayList<JournalEntry>() : reportData.getInstallationReportDO().getInstallation().getJournal();
	}

	@Override
	public boolean shouldBeAddedToReport(final TXA100ReportData data) {
		return true;
	}

	private PdfPTable createNotesTable(List<JournalEntry> memos) {
		PdfPTable notesTable = getNotesTable();

		// The padding step needs this count of written rows.
		int writtenLines = writeMemos(notesTable, memos);
		writeRemainingEmptyLines(notesTable, writtenLines);
		return notesTable;
	}

	private void writeRemainingEmptyLines(PdfPTable notesTable, int writtenLines) {
		// The result is count = 39 - (written + 9) % 39, so the total number of rows is always 30
		// modulo 39, with between 1 and 39 padding rows. For example, 0 lines give 30 blanks, 25
		// lines give 5 blanks (30 rows in all), and 35 lines give 34 blanks (69 rows).
		int count = NOTES_LINE_COUNT - (writtenLines + MIN_EMPTY_LINES - 1) % NOTES_LINE_COUNT;
		for (int i = 0; i < count; i++) {
			notesTable.addCell(getNotesCell(" "));
		}
	}

	private int writeMemos(PdfPTable notesTable, List<JournalEntry> memos) {
		int writtenLines = 0;
		for (JournalEntry memo : memos) {
			// The text is split on the platform line separator, and each piece becomes a row
			// counted toward padding. The date prefix appears only on the first row of a
			// multi-line comment. Trailing empty pieces are dropped by String.split.
			String[] lines = dateAndComments(memo).split(System.getProperty("line.separator"));
			for (String line : lines) {
				notesTable.addCell(getNotesCell(line));
				writtenLines++;
			}
		}
		return writtenLines;
	}

	private String dateAndComments(JournalEntry memo) {
		StringBuilder sb = new StringBuilder();
		sb.append(formatDate(memo.getDate())).append(DATE_SEPARATOR).append(memo.getComments());
		return sb.toString();
	}

	private PdfPTable getNotesTable() {
		PdfPTable notesTable = new PdfPTable(1);
		notesTable.setWidthPercentage(100);
		notesTable.setSpacingBefore(0);
		notesTable.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
		return notesTable;
	}

	private PdfPCell getNotesCell(final String line) {
		final PdfPCell notesCell = new PdfPCell();
		notesCell.setPadding(1);
		notesCell.setBorder(0);
		// The second call replaces the first, so only the bottom border is drawn, which gives the
		// ruled-line look.
		notesCell.setBorder(Rectangle.BOTTOM);
		notesCell.setBorderColor(ReportColor.GREY.getBaseColor());
		notesCell.addElement(new Phrase(line, this.fontService.getFont(ReportFont.COVER_FONT, ReportColor.BLACK)));
		return notesCell;
	}

	@Override
	public ViewWriterOrder getOrder() {
		return ViewWriterOrder.NOTES;
	}

	@Override
	protected Phrase getTitle() {
		return buildHeaderTitlePhrase("pdf.generator.notes.label");
	}
	
	@Override
	public int getProgressWeight() {
		// This is the lightest progress weight among these writers.
		return 1;
	}
}
