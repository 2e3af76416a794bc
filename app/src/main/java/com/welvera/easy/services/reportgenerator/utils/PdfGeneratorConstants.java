package com.welvera.easy.services.reportgenerator.utils;

import com.lowagie.text.Rectangle;

/**
 * Page geometry of the PDF report, on A4 pages (595 x 842).
 */
public final class PdfGeneratorConstants {

	/**
	 * The area of the page that the headers, footers and logos are placed in: from (30, 40) to
	 * (565, 812).
	 */
	public static final Rectangle CONTENT_PAGE = new Rectangle(30, 40, 565, 812);

	/**
	 * Margins of the content pages, read as left (getLeft), right (getRight), top (getTop) and
	 * bottom (getBottom): they keep the content below the header (title, logo) and above the
	 * footer (page number, installation name).
	 */
	public static final Rectangle CONTENT_MARGIN = new Rectangle(30, 60, 30, 80);

	/**
	 * Margins of the cover page, read like {@link #CONTENT_MARGIN}: they keep the content below
	 * the cover logo and title and above the bottom logo.
	 */
	public static final Rectangle COVER_MARGIN = new Rectangle(30, 100, 30, 170);

	private PdfGeneratorConstants() {
	}
}
