package com.welvera.easy.factory;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

import java.util.List;
import java.util.Map;

/**
 * Builds the channels of a product from the catalog.
 */
public interface ChannelsFactory {

	/**
	 * @return the channels described by persisted channel properties
	 */
	List<Channel> createChannelsFromPersistence(Map<String, Object> persistenceProperties);

	/**
	 * @return every channel of the product the creation context describes
	 */
	List<Channel> createChannelsFromContext(Map<String, Object> context);

	/**
	 * @return one channel built from its catalog definition
	 */
	Channel createChannel(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Map<String, Object> context,
			Integer filteredIndex, Integer userFunctionId, Long channelId, int baseOffset);
}
