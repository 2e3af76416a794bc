package com.welvera.easy.services.reportgenerator.pdf.font;

import com.lowagie.text.Font;

/**
 * Fonts of the PDF report: the base font (by the alias the PdfFontService loads it under), the size
 * and the style. "Arial" is the text font, "easytool_icons" the font of the icons.
 */
public enum ReportFont {

	DOCUMENT_TITLE_FONT(Alias.TEXT, 20, Font.BOLD),

	VIEW_TITLE_FONT(Alias.TEXT, 14, Font.BOLD),

	COVER_LABEL_FONT(Alias.TEXT, 12, Font.BOLD),

	COVER_LABEL_FONT_2(Alias.TEXT, 10, Font.BOLD),

	COVER_FONT(Alias.TEXT, 10, Font.NORMAL),

	DATE_COVER_TITLE_FONT(Alias.TEXT, 8, Font.BOLD),

	DATE_COVER_FONT(Alias.TEXT, 8, Font.NORMAL),

	TABLE_HEADER_FONT(Alias.TEXT, 9, Font.BOLD),

	TABLE_CONTENT_FONT(Alias.TEXT, 8, Font.NORMAL),

	BOLD_TABLE_CONTENT_FONT(Alias.TEXT, 8, Font.BOLD),

	ITALIC_TABLE_CONTENT_FONT(Alias.TEXT, 8, Font.ITALIC),

	ICON_TABLE_HEADER_FONT(Alias.ICONS, 12, Font.NORMAL),

	ICON_TABLE_CONTENT_FONT(Alias.ICONS, 12, Font.NORMAL),

	FOOTER_INSTALLATION_NAME_FONT(Alias.TEXT, 8, Font.NORMAL),

	FOOTER_PAGE_NUMBER_FONT(Alias.TEXT, 8, Font.BOLD);

	/** Aliases of the base fonts, as PdfFontServiceImpl loads them. */
	private static final class Alias {
		private static final String TEXT = "Arial";
		private static final String ICONS = "easytool_icons";
	}

	private final String fontAlias;

	private final float fontSize;

	private final int fontStyle;

	private ReportFont(final String fontAlias, final float fontSize, final int fontStyle) {
		this.fontAlias = fontAlias;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
	}

	public String getFontAlias() {
		return fontAlias;
	}

	public float getFontSize() {
		return fontSize;
	}

	/**
	 * @return the style, a combination of the {@link Font} style constants
	 */
	public int getFontStyle() {
		return fontStyle;
	}
}
