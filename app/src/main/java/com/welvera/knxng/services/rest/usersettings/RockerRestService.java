/*
 * Exposes the rocker settings as one RockerSettingsDTO, read whole and written whole; both calls
 * may throw UserSettingsException.
 */
package com.welvera.knxng.services.rest.usersettings;

import com.welvera.knxng.rest.usersettings.dto.RockerSettingsDTO;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * REST operations on the rocker settings.
 */
public interface RockerRestService {

	RockerSettingsDTO getRockerSettings() throws UserSettingsException;

	void setRockerSettings(RockerSettingsDTO rockerSettings) throws UserSettingsException;
}
