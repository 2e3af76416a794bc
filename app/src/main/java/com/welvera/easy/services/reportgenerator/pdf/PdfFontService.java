package com.welvera.easy.services.reportgenerator.pdf;

import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.lowagie.text.Font;

/**
 * Service to handle font in generation process.
 */
public interface PdfFontService {

	/**
	 * Build according the given font settings or retrieve it if it was created before.
	 * 
	 * @param reportFont
	 *            the report font
	 * @param fontColor
	 *            the font color
	 * @return the font
	 */
	Font getFont(ReportFont reportFont, ReportColor fontColor);

}
