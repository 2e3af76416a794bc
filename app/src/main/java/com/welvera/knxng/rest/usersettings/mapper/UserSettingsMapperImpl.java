/*
 * Converts user settings between the stored entity and the REST DTO in both directions, by
 * creating a new object and copying the wizard flag, which is the only field copied.
 */
package com.welvera.knxng.rest.usersettings.mapper;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.services.usersettings.entity.UserSettings;

/**
 * Copies the fields one at a time; a null source gives null.
 */
public class UserSettingsMapperImpl implements UserSettingsMapper {

	@Override
	public UserSettingsDTO userSettingsToUserSettingsDTO(UserSettings userSettings) {
		// A null entity maps to null instead of to a DTO with default values, so callers must
		// check the result.
		if (userSettings == null) {
			return null;
		}

		UserSettingsDTO userSettingsDTO = new UserSettingsDTO();

		userSettingsDTO.setHasBrowsedWizard(userSettings.isHasBrowsedWizard());

		return userSettingsDTO;
	}

	@Override
	public UserSettings userSettingsDTOToUserSettings(UserSettingsDTO userSettingsDTO) {
		// The same null rule holds in this direction.
		if (userSettingsDTO == null) {
			return null;
		}

		UserSettings userSettings = new UserSettings();

		userSettings.setHasBrowsedWizard(userSettingsDTO.isHasBrowsedWizard());

		return userSettings;
	}
}
