/*
 * Provides static conversions from a Localization entity to LocalizationDTO, and from an effect
 * integer to LocalizationEffectDTO.
 */
package com.welvera.easy.rest.localization.mapper;

import com.welvera.easy.rest.localization.dto.LocalizationDTO;
import com.welvera.easy.rest.localization.dto.LocalizationEffectDTO;
import com.welvera.easy.services.localization.entity.Localization;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;

public class LocalizationMapper {
    private LocalizationMapper() {
        super();
    }

	public static LocalizationDTO convertToLocalizationDTO(Localization localization, Long visualizedChannelId) throws LocalizationException {
        if (localization == null) {
            throw new LocalizationException("Localization is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        
        // The boolean state becomes 1 for true and 0 for false in the DTO.
        int state = localization.getState() ? 1 : 0;
        // visualizedChannelId may be null; the DTO constructor then stores an empty string.
        return new LocalizationDTO(state, localization.getDuration(), localization.isVisualization(), visualizedChannelId);
    }

	/**
	 * Unlike convertToLocalizationDTO, this method makes no null check and passes the Integer
	 * straight to the DTO.
	 */
	public static LocalizationEffectDTO convertToLocalizationEffectDTO(Integer localizationEffect) {		
		return new LocalizationEffectDTO(localizationEffect);
	}
}
