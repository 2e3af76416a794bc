/*
 * Holds user settings loaded from the persistence service when the component activates. An update
 * copies only the wizard-browsed flag from the given object into the cached settings and saves the
 * whole cached object. A read bypasses the cache and loads a fresh copy from persistence on each
 * call.
 */
package com.welvera.knxng.services.usersettings.impl;

import com.welvera.knxng.services.usersettings.UserSettingsManager;
import com.welvera.knxng.services.usersettings.entity.UserSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;
import com.welvera.knxng.services.usersettings.exception.UserSettingsExceptionCode;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class UserSettingsManagerImpl implements UserSettingsManager {

	@Reference
	private PersistenceService knxngPersistenceService;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Cache assigned in activate; updateUserSettings modifies and returns this same instance.
	 */
	private UserSettings userSettingsConfig;

	@Activate
	public void activate() {
		this.userSettingsConfig = getUserSettingsFromPersistence();
	}

	@Override
	public UserSettings updateUserSettings(UserSettings userSettings) throws UserSettingsException {
		// Only this one field is taken from the argument, so any other fields it carries are
		// ignored, and a null argument throws NullPointerException.
		this.userSettingsConfig.setHasBrowsedWizard(userSettings.isHasBrowsedWizard());
		updateUserSettingsPropertiesInPersistence();
		return this.userSettingsConfig;
	}
	
	@Override
	public UserSettings getUserSettings() throws UserSettingsException {
		// Returns a new object on each call, so changes to it do not reach the cache, and a failed
		// read yields default settings rather than an exception.
		return getUserSettingsFromPersistence();
	}
	
	private void updateUserSettingsPropertiesInPersistence() throws UserSettingsException {
		try {
			this.knxngPersistenceService.addOrUpdateEntity(this.userSettingsConfig);
		} catch(PersistenceException e) {
			this.logger.error("UserSettingsManager: An error occured while trying to update user settings configuration.", e);
			// Persistence failures reach callers as a BAD_REQUEST UserSettingsException after
			// being logged.
			throw new UserSettingsException("UserSettingsManager: An error occured while trying to update user settings configuration.", e, UserSettingsExceptionCode.BAD_REQUEST);
		}
	}

	/**
	 * Defaults are overwritten from the map under the UserSettings key only when that key is
	 * present.
	 */
	private UserSettings getUserSettingsFromPersistence() {
		UserSettings cfg = new UserSettings();
		try {
			Map<String, Map<String, Object>> properties = this.knxngPersistenceService
					.getEntity("PlatformConfiguration", "UserSettings");
			if (properties != null
					&& properties.containsKey("UserSettings")) {
				cfg.fromMap(properties.get("UserSettings"));
			}
		} catch (PersistenceException e) {
			this.logger
					.debug("UserSettingsManager: impossible to get configuration for user settings.",
							e);
		}
		return cfg;
	}

	protected void bindKnxngPersistenceService(
			PersistenceService knxngPersistenceService) {
		this.knxngPersistenceService = knxngPersistenceService;
	}

	protected void unbindKnxngPersistenceService(
			PersistenceService knxngPersistenceService) {
		// Clears the field only if the unbound instance is the one currently held.
		if (this.knxngPersistenceService == knxngPersistenceService) {
			this.knxngPersistenceService = null;
		}
	}

}
