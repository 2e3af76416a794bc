package com.welvera.knxng.services.usersettings;

import com.welvera.knxng.services.usersettings.entity.UserSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * Keeps the settings of the user interface.
 */
public interface UserSettingsManager {

	/**
	 * Stores the settings.
	 * 
	 * @return the settings as stored
	 */
	UserSettings updateUserSettings(UserSettings userSettings) throws UserSettingsException;

	/**
	 * @return the stored settings, the defaults when none are stored
	 */
	UserSettings getUserSettings() throws UserSettingsException;
}
