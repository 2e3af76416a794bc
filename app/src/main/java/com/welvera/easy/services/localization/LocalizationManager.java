package com.welvera.easy.services.localization;

import com.welvera.easy.services.localization.entity.Localization;
import com.welvera.easy.services.localization.entity.LocalizationItem;
import com.welvera.easy.services.localization.exception.LocalizationException;

import java.util.Collection;

/**
 * LocalizationManager service interface.
 */
public interface LocalizationManager {

	/**
	 * Start the localization mode.
	 * @param duration The duration of localization mode
	 * @throws LocalizationException The localization exception
	 */
	void startLocalization(int duration) throws LocalizationException;

	/**
	 * Stop the localization mode.
	 */
	void stopLocalization();
 
	/**
	 * Gets the current localization mode.
	 * @return The current localization mode
	 */
	Localization getLocalization();
	
	/**
	 * Tells if the localization mode is activated or not.
	 * @return true or false
	 */
	boolean isLocalizationModeActivated();
	
	/**
	 * Gets list of localization items.
	 * @return list of localization items
	 */
	Collection<LocalizationItem> getLocalizationItems();
	
	/**
	 * Gets localization item.
	 * @param itemId Item identifier
	 * @return localization item
	 */
	LocalizationItem getLocalizationItem(Long itemId);
	
	/**
	 * Adds a localization item.
	 * @param locItem The item to add
	 * @param visualization When visualization is running
	 * @param channelId Channel identifier.
	 * @throws LocalizationException The localization exception
	 */
	void addLocalizationItem(LocalizationItem locItem, boolean visualization, Long channelId) throws LocalizationException;
	
	/**
	 * Remove list of localization items.
	 */
	void removeLocalizationItems();
	
	/**
	 * Removes localization item.
	 * @param itemId Item identifier.
	 * @param visualization When visualization is running
	 * @param channelId Channel identifier.
	 * @throws LocalizationException The localization exception
	 * 
	 */
	void removeLocalizationItem(Long itemId, boolean visualization, Long channelId) throws LocalizationException;
	
	/**
	 * Updates localization effect.
	 * @param effect The effect to use in localization mode
	 * @throws LocalizationException The localization exception
	 */
	void updateLocalizationEffect(Integer effect) throws LocalizationException;
	
	/**
	 * Gets localization effect.
	 * @return The effect used in localization mode
	 * @throws LocalizationException The localization exception
	 */
	Integer getLocalizationEffect() throws LocalizationException;
	
	/**
	 * Refreshes localization mode.
	 * 
	 */
	void refreshLocalizationModeAndItems();
	
	/**
	 * Start visualization.
	 * 
	 */
	void startVisualization();
	
	/**
	 * Stops visualization
	 * 
	 */
	void stopVisualization();
	
	/**
	 * Adds visualization item.
	 * @param channelId ChannelId
	 * @param itemId Item identifier.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void addVisualizationItem(Long channelId, Long itemId) throws LocalizationException;
	
	/**
	 * Removes visualization item.
	 * @param channelId ChannelId
	 * @param itemId Item identifier.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void removeVisualizationItem(Long channelId, Long itemId) throws LocalizationException;
	
	/**
	 * Get the visualized channel id
	 * 
	 */
	Long getVisualizedChannelId();
}
