package com.welvera.osgi.fw.services.translation;

/**
 * The languages named by the program, with the tag that the translation services take.
 */
public enum Language {

	EN("en");

	private final String stringValue;

	private Language(final String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * @return the language tag, as the translation services take it.
	 */
	public String getStringValue() {
		return stringValue;
	}
}
