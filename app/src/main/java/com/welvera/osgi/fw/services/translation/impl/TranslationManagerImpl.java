package com.welvera.osgi.fw.services.translation.impl;

import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.services.translation.TranslationService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks keys up through every registered {@link TranslationService}, in the order they were bound:
 * the first one that knows the key in the language gives the text. A language tag with a region
 * ("en-US", "en_GB") that no service knows falls back to its primary language ("en").
 */
@Component(immediate = true)
@Service(value = TranslationManager.class)
public class TranslationManagerImpl implements TranslationManager {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * The translation services can come and go at runtime; an empty list translates nothing.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindTranslationService",
			unbind = "unbindTranslationService", referenceInterface = TranslationService.class,
			policy = ReferencePolicy.DYNAMIC)
	private List<TranslationService> translationServices = new CopyOnWriteArrayList<TranslationService>();

	@Override
	public String translate(String language, String key) {
		if (language == null || language.trim().isEmpty() || key == null || key.isEmpty()) {
			return null;
		}
		String translated = lookUp(language.trim(), key);
		if (translated == null) {
			String primaryLanguage = getPrimaryLanguage(language.trim());
			if (!primaryLanguage.equals(language.trim())) {
				translated = lookUp(primaryLanguage, key);
			}
		}
		if (translated == null) {
			logger.debug("TranslationManager: no translation of key {} in language {}.", key, language);
		}
		return translated;
	}

	/**
	 * @return the text of the first service that knows the key in that language, or null.
	 */
	private String lookUp(String language, String key) {
		for (TranslationService service : translationServices) {
			try {
				String translated = service.translate(language, key);
				if (translated != null) {
					return translated;
				}
			} catch (RuntimeException e) {
				logger.error("TranslationManager: the translation service of scope " + service.getScope()
						+ " failed to translate key " + key + " in language " + language, e);
			}
		}
		return null;
	}

	/**
	 * "en-US", "EN_gb" and "en" all give "en".
	 */
	private String getPrimaryLanguage(String language) {
		String primary = language;
		int separator = indexOfSeparator(language);
		if (separator > 0) {
			primary = language.substring(0, separator);
		}
		return primary.toLowerCase(Locale.ENGLISH);
	}

	private int indexOfSeparator(String language) {
		int dash = language.indexOf('-');
		int underscore = language.indexOf('_');
		if (dash < 0) {
			return underscore;
		}
		if (underscore < 0) {
			return dash;
		}
		return Math.min(dash, underscore);
	}

	protected void bindTranslationService(TranslationService translationService) {
		logger.debug("TranslationManager: translation service of scope {} bound.", translationService.getScope());
		translationServices.add(translationService);
	}

	protected void unbindTranslationService(TranslationService translationService) {
		translationServices.remove(translationService);
	}
}
