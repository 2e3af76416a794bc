package com.welvera.knxng.services.translation.txa100;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvera.osgi.fw.services.translation.TranslationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component is responsible for translating key to a given language. There is a naming convention to resolve the resource. First is check the cache, then map these parameters into the resource name 
 * presented by the format string demonstrated in the next line.<br>RESOURCE_FILE_NAME = %s.js<br>Where %s will be the required language tag.
 * 
 */
@Component(immediate = true)
@Service(value = TranslationService.class)
public class Txa100TranslationServiceImpl implements TranslationService {

	/**
	 *Represent the one and only logger in the class.
	 */
	Logger logger=LoggerFactory.getLogger(this.getClass());
	/**
	 * The pattern presents the source file that will be loaded when a translation is required. 
	 * It is required that the resource file will be placed into the root directory of the bundle.
	 */
	protected static String RESOURCE_FILE_NAME="%s.js";
	/**
	 * The BundleContext of the IOC
	 */
	BundleContext bundleContext;

	/**
	 * Keyed by the language tag exactly as the caller passes it, so "en" and "EN" are separate
	 * entries that load separate resource names.
	 */
	private ConcurrentHashMap<String, Map<String,String>> localizations = new ConcurrentHashMap<>();
	
	

	/**
	 * Activate or initialize the component logic. <br> After this call, the service should be available for clients.
	 * @param context - The caller ComponentContext. 
	 */
	@Activate
	public void activate(ComponentContext context) {
		this.logger.debug("TXA100TranslationService: activate called.");
		bundleContext=context.getBundleContext();
	}

	/**
	 * Destroy or deactivate the component logic. <br>
	 */
	@Deactivate
	public void deactivate() {
		this.logger.debug("TXA100TranslationService: deactivate called.");
		bundleContext=null;
		// Clearing the cache makes a later activation read the files from the bundle again.
		localizations.clear();
	}

	/**
	 * Translate a single key into the given language. <br>
	 * The method will search first in the cache of the resources, and if it's not found it will try to load the resource.
	 * 
	 * @param language
	 *            - The required language tag like, en, de, FR.
	 * @param key
	 *            - The identifier of the resource.
	 * @return The requested string in the given language.
	 */
	@Override
	public String translate(String language, String key) {
		if(language==null || language.isEmpty())
			throw new InvalidParameterException("Txa100TranslationService: The language parameter can not be null or empty.");
		if(key==null || key.isEmpty())
			throw new InvalidParameterException("Txa100TranslationService: The key parameter can not be null or empty.");
		logger.debug("Translate language: {}, key: {}", language,key);
			Map<String,String> requiredLanguage = getOrLoadTranslationFromCulture(language);
			if (requiredLanguage != null)
				return this.localizations.get(language).get(key);
			else
				return null;
	}

	/**
	 * Translate a list of key into the given language.<br>
	 * 
	 * @see TranslationService#translate(String, String)
	 * @param language
	 *            - The required language tag like, en, de, FR.
	 * @param keys
	 *            - The list of identifiers of the resource.
	 * @return The list of requested string in the given language.
	 */
	@Override
	public Map<String, String> translate(String language, List<String> keys) {
		if(language==null || language.isEmpty())
			throw new InvalidParameterException("Txa100TranslationService: The language parameter can not be null or empty.");
		// An empty key list is accepted and yields an empty map.
		if(keys==null )
			throw new InvalidParameterException("Txa100TranslationService: The keys parameter can not be null.");
		Map<String,String> requiredLanguage = getOrLoadTranslationFromCulture(language);
		Map<String,String> translated=new HashMap<>();
		if (requiredLanguage != null){
			Map<String,String> resx=this.localizations.get(language);
			for(String key : keys){
				// A key that is not in the file maps to null, and a key listed twice produces a
				// single entry.
				translated.put(key, resx.get(key));
			}
		}
		// When the language cannot be loaded, this is an empty map rather than null.
		return translated;
	}

	/**
	 * The name of the scope that the service use to translate the entries.
	 */
	@Override
	public String getScope() {
		return "TXA100";
	}

	/**
	 * Retrieve the translation map for the given culture info, and create it
	 * if it does not exist yet.
	 * @param language
	 *            The required language tag, like en, de, FR.
	 * @return - The map of translation per the required language.
	 */
	private Map<String, String> getOrLoadTranslationFromCulture(final String language) {
		Map<String,String> resx = this.localizations.get(language);
		if (resx == null) {
			synchronized (this.localizations) {
				// Check again under the lock, so that only one thread reads and parses the file
				// for a given language while the others wait and then reuse the result.
				if (!this.localizations.containsKey(language)) {
					this.logger.debug("Txa100Translation: import new translation file for language: {}.", language);
					resx = loadMapFromJsonFile(language);
					// A language whose file is missing or could not be read is not cached, so
					// every later call for it looks up the resource again.
					if (resx != null) {
						this.localizations.put(language, resx);
					}
				} else {
					// Another thread loaded it while this one was waiting for the lock
					resx = this.localizations.get(language);
				}
			}
		}
		return resx;
	}

	/**
	 * Load the resource file and parse it into a map.
	 * @param language
	 *            The required language tag, like en, de, FR.
	 * @return A map presenting the translation table.
	 */
	private Map<String, String> loadMapFromJsonFile(final String language) {
		Map<String,String> resx = null;
		URL resourceFile = getResourceFile(language);
		if (resourceFile != null) {
			try (
					BufferedReader jsonReader = new BufferedReader(new InputStreamReader(resourceFile.openStream(), StandardCharsets.UTF_8)))
			{
				Type mapType = new TypeToken<Map<String,String>>(){}.getType();
				Gson gson = new Gson();
				// The file must hold one flat JSON object whose values are strings. Gson returns
				// null for an empty file, which is then treated like a missing file.
				resx = gson.fromJson(jsonReader, mapType);
			} catch (IOException e) {
				this.logger.error("Txa100Translation: failed to read json resource.", e);
			}
		}

		return resx;
	}

	/**
	 * Retrieve a URL instance with relevant input stream from the destination path. This method may be overriden to load a 
	 * hardcoded file, e.g. in unit testing.
	 * @param language - The required language tag, like en, de, FR.
	 * @return URL of the wanted resource.
	 */
	protected URL getResourceFile(final String language) {
		// Only valid between activate and deactivate, because bundleContext is null outside that
		// span. For example, language "de" resolves to "de.js" at the bundle root.
		return bundleContext.getBundle().getResource(String.format(RESOURCE_FILE_NAME, language));
	}
}
