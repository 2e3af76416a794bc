package com.welvera.knxng.rest.usersettings.mapper;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.services.usersettings.entity.UserSettings;

/**
 * Maps the user settings between the entity and the REST DTO.
 */
public interface UserSettingsMapper {

	UserSettingsDTO userSettingsToUserSettingsDTO(UserSettings userSettings);

	UserSettings userSettingsDTOToUserSettings(UserSettingsDTO userSettingsDTO);
}
