package com.welvera.easy.services.reportgenerator.data;

/**
 * The use of a channel in the report: its icon, its translated label and whether the report
 * shows it.
 */
public class UseReportDO {

	private final String icon;

	private final String translatedUse;

	private final boolean displayableUse;

	/**
	 * @param icon
	 *            the icon of the use, a character of the icon font
	 * @param translatedUse
	 *            the translated label of the use
	 * @param displayableUse
	 *            whether the report shows this use
	 */
	public UseReportDO(final String icon, final String translatedUse, final boolean displayableUse) {
		this.icon = icon;
		this.translatedUse = translatedUse;
		this.displayableUse = displayableUse;
	}

	public String getIcon() {
		return icon;
	}

	public String getTranslatedUse() {
		return translatedUse;
	}

	public boolean isDiplayableUse() {
		return displayableUse;
	}
}
