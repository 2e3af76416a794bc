package com.welvera.easy.dao.channel;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Access to the channels of the installation: a cache in memory in front of the persisted
 * channels, with the events sent when channels are added, updated or removed.
 */
public interface ChannelDAO {

	/**
	 * Loads every persisted channel in the cache and their group addresses in the repository.
	 */
	void loadFromPersistence();

	/**
	 * @return the channels matching the filters (every channel for a null filter)
	 */
	List<Channel> getChannels(Map<String, Object> filters);

	/**
	 * @return the cached channel with this id, or null
	 */
	Channel getChannel(Long idChannel);

	/**
	 * @return the channel with this id, or the single channel matching the filter when the id is
	 *         null
	 * @throws ChannelException
	 *             if no channel is found
	 */
	Channel getChannel(Long channelId, Map<String, Object> properties) throws ChannelException;

	boolean contains(Long channelId);

	boolean isChannelExists(Long channelId);

	/**
	 * Persists and caches the channel, then posts the ADDED event.
	 */
	void create(Channel channel);

	/**
	 * Creates a channel from its persisted properties and adds it.
	 */
	void addChannel(Map<String, Object> properties);

	/**
	 * Creates, persists and caches a channel from its catalog definition.
	 */
	Channel createChannel(ChannelOfProduct channelDefinition, Map<String, Object> context);

	/**
	 * @return the channels of the product the creation context describes (not persisted)
	 */
	List<Channel> createChannelsFromContext(Map<String, Object> context);

	Collection<FunctionalBlock> createFunctionnalBlock(MappableChannel channel, ChannelCatalog channelCatalog, Integer ajs,
			int objectIndex, int propertyId, ChannelOfProduct channelOfProduct);

	Map<Long, Parameter> createParameters(ChannelCatalog channelCatalog, int ajs, int functionObjectIndex, int propertyId);

	/**
	 * @return the catalog functions available for the type of the channel
	 */
	List<FunctionOfChannel> getFunctionsOfChannel(Channel channel);

	/**
	 * Removes every channel from the cache and from persistence.
	 */
	void removeFromCacheAndPersistence();

	void removeChannel(Long channelId, boolean sendEvent) throws ChannelException;

	void removeChannels(List<Channel> channels, boolean sendEvent) throws ChannelException;

	void removeChannelsByProductId(Long productId, boolean sendEvent);

	void updateChannelInConfiguration(Channel channel) throws ChannelException;

	void updateChannelInConfigurationAndSendEvent(Channel channel) throws ChannelException;

	void updateChannels(List<Channel> chanelsToUpdate) throws ChannelException;

	/**
	 * Persists the group addresses of a datapoint of the channel.
	 */
	void updateDatapointGroupAddresses(Channel channel, DataPoint dataPoint) throws ChannelException;

	void updateLocation(Long channelId, String location);

	/**
	 * @return whether the channel is shown to the user
	 */
	boolean isDisplayed(Channel channel);

	/**
	 * @return the localization channel of a SEC product, or null
	 */
	LocalizationChannel getLocalizationChannel(Product product) throws ProductException;

	/**
	 * @return the output datapoints holding the address
	 */
	List<DataPoint> getTransmittersByAddress(GroupAddress address);

	Channel getChannelOfDatapoint(Long datapointId);

	DataPoint getDatapointById(Long datapointId);

	Collection<GroupAddress> getGroupAddresses(Long datapointId);

	List<Channel> getChannelsByAddress(GroupAddress groupAddress);

	List<Channel> getChannelsByAddress(Collection<GroupAddress> groupAddresses);

	/**
	 * @return the channels holding a group address of this serial number, or null for a null
	 *         serial number
	 */
	List<Channel> getChannelsByAddressSerialNumber(SerialNumber serialNumber);
}
