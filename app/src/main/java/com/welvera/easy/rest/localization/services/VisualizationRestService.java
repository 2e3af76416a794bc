/*
 * Declares starting and stopping visualization plus adding and removing visualized items by id,
 * each add or remove carrying a client key.
 */
package com.welvera.easy.rest.localization.services;

import com.welvera.easy.services.localization.exception.LocalizationException;

public interface VisualizationRestService {
	void startVisualization();

	void stopVisualization();

	void addVisualizationItem(Long id, Long clientKey) throws LocalizationException;

	void removeVisualizationItem(Long id, Long clientKey) throws LocalizationException;

}
