package com.welvera.knxng.services.rest.usersettings;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * REST operations on the settings of the user interface.
 */
public interface UserSettingsRestService {

	UserSettingsDTO getUserSettings() throws UserSettingsException;

	void updateUserSettings(UserSettingsDTO userSettingsDTO) throws UserSettingsException;
}
