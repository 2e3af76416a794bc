/*
 * Declares the contract for listing and fetching localization items by id and for adding or
 * removing them; add and remove also take a client key, and every operation may throw
 * LocalizationException.
 */
package com.welvera.easy.rest.localization.services;

import com.welvera.easy.rest.localization.dto.LocalizationItemDTO;
import com.welvera.easy.services.localization.exception.LocalizationException;

import java.util.Collection;

public interface LocalizationItemsRestService {

	Collection<LocalizationItemDTO> getLocalizationItems() throws LocalizationException;

	LocalizationItemDTO getLocalizationItem(Long id) throws LocalizationException;

	void addLocalizationItem(LocalizationItemDTO item, Long clientKey)
			throws LocalizationException;

	void removeLocalizationItem(Long id, Long clientKey)
			throws LocalizationException;

}
