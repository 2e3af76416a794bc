package com.welvera.easy.services.localization;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.localization.exception.LocalizationException;

import org.osgi.service.event.Event;

/**
 * This class manage localization mode and effect.
 * 
 *
 */
public interface LocalizationService {    
    

    /**
	 * Starts localization mode.
	 * @throws LocalizationException The localization exception
	 */
	void startLocalizationMode() throws LocalizationException;
	
	/**
	 * Starts localization mode.
	 * @param groupFilter the group address to use for request of localization
	 * @throws LocalizationException The localization exception
	 */
	void startLocalizationMode(GroupAddress groupFilter) throws LocalizationException;
	
	/**
	 * refresh localization mode.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void refreshLocalizationMode() throws LocalizationException;
	
	/**
	 * Stops localization mode.
	 * @throws LocalizationException The localization exception
	 */
	void stopLocalizationMode() throws LocalizationException;
	
	/**
	 * Stops localization mode.
	 * @throws LocalizationException The localization exception
	 * @param groupFilter the groupAddress used for stop
	 */
	void stopLocalizationMode(GroupAddress groupFilter) throws LocalizationException;
	
	
	/**
	 * Starts the localization effect (channel).
	 * 
	 * @param channel The channel entity.
	 * @param visualization The visualization flag.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void startEffect(Channel channel, boolean visualization) throws LocalizationException;
	
	/**
	 * Stops the localization effect (channel).
	 * 
	 * @param channel The channel entity.
	 * @param visualization The visualization flag.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void stopEffect(Channel channel, boolean visualization) throws LocalizationException;
	
	
	
	
	/**
	 * Starts the localization effect (product).
	 * 
	 * @param product The product entity.
	 * @param visualization The visualization flag.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void startEffect(Product product, boolean visualization) throws LocalizationException;
	
	/**
	 * Stops the localization effect (product).
	 * 
	 * @param product The product entity
	 * @param visualization The visualization flag.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void stopEffect(Product product, boolean visualization) throws LocalizationException;
	
	/**
	 * Stops the localization effect.
	 * 
	 * @param visualization The visualization flag.
	 * 
	 * @throws LocalizationException The localization exception
	 */
	void stopEffect(boolean visualization) throws LocalizationException;
	
	/**
	 * Reads defined profile property.
	 *
	 * @return ProductProfile The profile.
	 */
	ProductProfile getProductProfileProperty();
	
	/**
	 * Reads defined media type of global node.
	 *
	 * @return MediaType The media type.
	 */
	MediaType getMediaProperty();
	
	/**
	 * LocalizationManager management.
	 * @param event The event
	 */
	void doHandleEvent(Event event);
    
}
