package com.welvera.osgi.fw.services.translation;

/**
 * Entry point of the translations: looks a key up through the registered
 * {@link TranslationService} components.
 */
public interface TranslationManager {

	/**
	 * Translate a key into the given language.
	 * 
	 * @param language
	 *            the language tag, like en, de, FR.
	 * @param key
	 *            the identifier of the resource.
	 * @return the text in the given language, or null when no service knows the key in that
	 *         language (or when the language or the key is null or empty).
	 */
	String translate(String language, String key);
}
