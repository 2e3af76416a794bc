package com.welvera.easy.services.reportgenerator.pdf.font;

import java.awt.Color;

/**
 * Colors of the PDF report.
 */
public enum ReportColor {

	BLACK(new Color(0, 0, 0)),

	WHITE(new Color(255, 255, 255)),

	/** The blue of the titles, table headers, frames and lines. */
	BLUE(new Color(0, 103, 172)),

	GREY(new Color(128, 128, 128));

	private final Color baseColor;

	private ReportColor(final Color baseColor) {
		this.baseColor = baseColor;
	}

	/**
	 * @return the color, as the PDF library takes it
	 */
	public Color getBaseColor() {
		return baseColor;
	}
}
