package com.welvera.knxng.services.usersettings;

import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * Keeps whether the rocker mode is activated.
 */
public interface RockerSettingsManager {

	/**
	 * @return whether the rocker is activated
	 */
	boolean isRockerActivated();

	/**
	 * Stores whether the rocker is activated, and posts the new settings.
	 */
	void setRockerActivation(boolean isActivated) throws UserSettingsException;
}
