package com.welvera.osgi.fw.services.translation;

import java.util.List;
import java.util.Map;

/**
 * A source of translations: each registered service translates the keys of its own scope into the
 * languages it holds. The {@link TranslationManager} looks keys up through every registered one.
 */
public interface TranslationService {

	/**
	 * Translate a single key into the given language.
	 * 
	 * @param language
	 *            the language tag, like en, de, FR.
	 * @param key
	 *            the identifier of the resource.
	 * @return the text in the given language, or null when this service does not know the key.
	 */
	String translate(String language, String key);

	/**
	 * Translate a list of keys into the given language.
	 * 
	 * @param language
	 *            the language tag, like en, de, FR.
	 * @param keys
	 *            the identifiers of the resources.
	 * @return the texts by key; a key that this service does not know maps to null.
	 */
	Map<String, String> translate(String language, List<String> keys);

	/**
	 * @return the name of the scope whose entries this service translates.
	 */
	String getScope();
}
