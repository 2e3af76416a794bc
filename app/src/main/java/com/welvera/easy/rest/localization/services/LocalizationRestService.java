/*
 * Declares operations to read the current localization state, start it from a LocalizationDTO,
 * stop it, and set or read the effect as an integer code; only stopLocalization declares no
 * checked exception.
 */
package com.welvera.easy.rest.localization.services;

import com.welvera.easy.rest.localization.dto.LocalizationDTO;
import com.welvera.easy.rest.localization.dto.LocalizationEffectDTO;
import com.welvera.easy.services.localization.exception.LocalizationException;

public interface LocalizationRestService {
	LocalizationDTO getLocalizationMode() throws LocalizationException;

	void startLocalization(LocalizationDTO localization) throws LocalizationException;

	void stopLocalization();

	void updateEffect(Integer effect) throws LocalizationException;

	LocalizationEffectDTO getEffect()throws LocalizationException;
}
