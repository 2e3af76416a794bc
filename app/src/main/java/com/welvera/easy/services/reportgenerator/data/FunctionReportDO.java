package com.welvera.easy.services.reportgenerator.data;

/**
 * The user function of a generic channel in the report: its icon and its translated name.
 */
public class FunctionReportDO {

	private final String icon;

	private final String translatedName;

	/**
	 * @param icon
	 *            the icon of the user function, a character of the icon font
	 * @param translatedName
	 *            the translated name of the user function
	 */
	public FunctionReportDO(final String icon, final String translatedName) {
		this.icon = icon;
		this.translatedName = translatedName;
	}

	public String getIcon() {
		return icon;
	}

	public String getTranslatedName() {
		return translatedName;
	}
}
