/*
 * Keeps an in-memory map of channels by id in front of ChannelConfiguration persistence, and posts
 * EventAdmin events when channels are added, updated or removed. The map is filled lazily: the
 * first getChannels call after activation loads every configured channel and hands all of their
 * datapoints' group addresses to the GroupAddressRepository. Writes go to configuration first and
 * then to the map. create and createChannel still cache the channel when persisting fails, while
 * removeChannel stops and throws. Lookups by id, datapoint or address read the map directly
 * without triggering the load, so before that first load they see only channels put into the map
 * since activation. Catalog queries and functional block creation are passed through to
 * CatalogService and the factories.
 */
package com.welvera.easy.dao.channel.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.filter.ResourceFilterChannel;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.factory.ChannelsFactory;
import com.welvera.easy.factory.FunctionalBlockFactory;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.channel.ChannelConfiguration;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.localization.LocalizationChannelType;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(ChannelDAO.class)
public class ChannelDAOImpl implements ChannelDAO {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private CatalogService catalogService;
    @Reference
	private EventAdmin eventAdminService;
	@Reference
	private GroupAddressRepository groupAddressRepository;
	@Reference
	private ChannelConfiguration channelConfiguration;
	@Reference
	private ChannelsFactory channelFactory;
	@Reference
	private FunctionalBlockFactory functionalBlockFactory;

	/* Cache in memory for channels */
	private Map<Long, Channel> mapChannels;

	/**
	 * Only activate sets this back to true, so after the first load getChannels relies on the map
	 * alone and does not reread persistence.
	 */
	private boolean isNeedReloadFromPersistence = true;

	@Activate
	public void activate() {
		// Each activation gets a fresh map and forces a reload on the next getChannels call.
		mapChannels = new ConcurrentHashMap<Long, Channel>();
		isNeedReloadFromPersistence = true;
	}

	@Deactivate
	public void deactivate() {
		channelConfiguration = null;
		// Clearing the map empties the cache; a later activation replaces the map anyway and sets
		// the reload flag again.
		mapChannels.clear();
	}

	/**
	 * Entries already in the map are kept, and a configured channel with the same id overwrites
	 * them. Addresses are collected in a HashSet, so an address shared by several datapoints
	 * reaches the repository once.
	 */
	public synchronized void loadFromPersistence() {
		// Load all channels in memory and all addresses as well
		Collection<GroupAddress> groupAddresses = new HashSet<GroupAddress>();
		for (Channel channel : channelConfiguration.getAll()) {
			mapChannels.put(channel.getId(), channel);

			for (DataPoint datapoint : channel.getDatapointList()) {
			    groupAddresses.addAll(datapoint.getAddressSet());
            }
		}
		groupAddressRepository.initialize(groupAddresses, false);
		// The flag is cleared only after the repository has been initialized; if either step
		// throws, the next getChannels call tries the whole load again.
		isNeedReloadFromPersistence = false;
	}

	/**
	 * Recherche de la liste des channels suivants les critères de recherche
	 * (paramètres)
	 *
	 * @param filters les critères de recherche
	 * @return la liste des channels qui correspond aux critères de recherche
	 */
	@Override
	public synchronized List<Channel> getChannels(final Map<String, Object> filters) {
		// Both this method and loadFromPersistence are synchronized, so concurrent first callers
		// wait while one of them loads and the others then skip the load.
		if (isNeedReloadFromPersistence) {
			loadFromPersistence();
		}

		// Filtering works on a snapshot copy, so channels added or removed during filtering do not
		// affect this result.
		Collection<Channel> channels = new ArrayList<Channel>(mapChannels.values());

		Collection<Channel> filteredChannels = new ResourceFilterChannel().filter(channels, filters);
		// A new list is returned, so callers can modify it without touching the cache.
		return new ArrayList<Channel>(filteredChannels);
	}

	public Channel getChannel(Long idChannel) {
		return mapChannels.get(idChannel);
	}

	public boolean contains(Long channelId) {
		return mapChannels.containsKey(channelId);
	}

	/** {@inheritDoc} **/
	@Override
	public void create(Channel channel) {
		// A persistence failure is only logged: the channel is still cached and the ADDED event is
		// still posted.
		try {
			channelConfiguration.add(channel);
		} catch (ConfigurationException e) {
			logger.error("Error while writing Channel", e);
		}
		mapChannels.put(channel.getId(), channel);

		// Post event
		postEvent("com/welvera/knxng/services/channel/ChannelEvent/ADDED", channel);
	}

	/**
	 * Drops the whole "Channels" node and then empties the cache, without posting any REMOVED
	 * event.
	 */
	public void removeFromCacheAndPersistence() {
		cleanPersistence();
		mapChannels.clear();
	}

	public void removeChannel(Long channelId, boolean sendEvent) throws ChannelException {
		// An id that is not in the map is ignored silently.
		Channel channelToRemove = mapChannels.get(channelId);
		if (channelToRemove != null) {
			try {
				channelConfiguration.remove(channelToRemove);
			} catch (ConfigurationException e) {
				logger.error("Error when trying to remove the channel", e);
				// On failure the channel stays in the map and no event is posted.
				throw new ChannelException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
			}
			// Send event
			if (sendEvent) {
				postEvent("com/welvera/knxng/services/channel/ChannelEvent/REMOVED", channelToRemove);
			}

			// The channel leaves the map only after persistence removal succeeded.
			mapChannels.remove(channelId);
		}
	}

	/**
	 * The loop stops at the first failing channel; channels before it stay removed.
	 */
	public void removeChannels(List<Channel> channels, boolean sendEvent) throws ChannelException {
		for (Channel channel : channels) {
			removeChannel(channel.getId(), sendEvent);
		}
	}

	/**
	 * The filter runs over a snapshot of the cache. A failure is logged at debug level only, and
	 * channels after the failing one are not removed.
	 */
	private void removeChannels(Map<String, Object> filter, boolean sendEvent) {
		// get channels to remove
		List<Channel> channelsToRemove = new ArrayList<Channel>(new ResourceFilterChannel().filter(new ArrayList<Channel>(mapChannels.values()), filter));
		try {
			removeChannels(channelsToRemove, sendEvent);
		} catch (ChannelException e) {
			logger.debug("Can't remove channels", e);
		}
	}
	
	/**
	 * Writes to persistence only; the cached object is not replaced here, which updateChannels
	 * does afterwards.
	 */
	public void updateChannelInConfiguration(Channel channel) throws ChannelException {
		try {
			logger.debug("channelConfigurationUpdate");
			channelConfiguration.update(channel);
		} catch (ConfigurationException e) {
			logger.error("ChannelManager updateChannel : Error when trying to update the channel" + " in the persistency layer", e);
			throw new ChannelException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	/**
	 * update a channel in the persistence layer and sends an update event
	 * 
	 * @param channel
	 *            the channel to update
	 * @throws ChannelException
	 *             in cases of any exception
	 */
	public void updateChannelInConfigurationAndSendEvent(Channel channel) throws ChannelException {

		updateChannelInConfiguration(channel);

		// Post event
		postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", channel);
	}

	/**
	 * Writes the given map as the "groupAddresses" property of the node reached by path under
	 * "Channels"; errors are logged and not thrown.
	 */
	private void updateNode(String[] path, Map<String, Object> adress) {
		try {
			channelConfiguration.updateNode("Channels", path, "groupAddresses", adress);
		} catch (ConfigurationException e) {
			logger.error("ChannelManager updateDatapointGroupAddresses : " + "Error when trying to update the channel in the persistency layer", e);
		}
	}

	/**
	 * Check if the Channel exists.
	 *
	 * @param channelId
	 *            the Id of the channel
	 * @return true if the channel exists
	 */
	public boolean isChannelExists(Long channelId) {
		return this.getChannel(channelId) != null;
	}

	/**
	 * removes all the registered channels from the presistence layer.
	 *
	 */
	private void cleanPersistence() {
		try {
			channelConfiguration.removeConfigurable("Channels");
		} catch (ConfigurationException e) {
			logger.error("Error when trying to remove all channels from ConfigTree", e);
		}
	}

	/**
	 * Only the first channel the factory builds from these properties is created; any others are
	 * discarded.
	 */
	public void addChannel(Map<String, Object> properties) {
		List<Channel> channels = this.channelFactory.createChannelsFromPersistence(properties);
		if (!CollectionUtils.isNullOrEmpty(channels)) {
			this.create(channels.get(0));
		}
	}

	/**
	 * Send an Event of channel operation
	 *
	 *
	 * @param topic
	 *            the Kind of event
	 * @param channel
	 *            the mojo channel
	 */
	private void postEvent(final String topic, final Channel channel) {
		// The event carries the channel id, the catalog reference and the state, with the last two
		// as strings or null when absent.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("channel.id", channel.getId());
		params.put("channeltype",
				(channel.getChannelCatalogReference() == null) ? null : channel.getChannelCatalogReference().toString());
		params.put("State", (channel.getState() == null) ? null : channel.getState().toString());

		// IsInput and IsOutput are set only for channels that isDisplayed accepts.
		if (isDisplayed(channel)) {
			params.put("IsInput", channel.isInput());
			params.put("IsOutput", channel.isOutput());
		}

		// EventAdmin.postEvent delivers asynchronously, so this call does not wait for listeners.
		eventAdminService.postEvent(new Event(topic, params));
	}

	/**
	 * Examples: a device channel without datapoints returns false, a device channel with
	 * datapoints returns true, and any LocalizationChannel returns false whatever its datapoints.
	 */
	@Override
	public boolean isDisplayed(Channel channel) {
		// Not device channel or device channel with datapoints
		return ((!channel.isDevice() || !CollectionUtils.isNullOrEmpty(channel.getDatapointList())) && !(channel instanceof LocalizationChannel));
	}

	/**
	 * Creates a channel, persists it and adds it to the cache
	 *
	 * @param channelDefinition
	 *            the Channel definition
	 * @param context
	 *            the context of creation(all parameters to use)
	 * @return the created channel
	 */
	public Channel createChannel(final ChannelOfProduct channelDefinition, final Map<String, Object> context) {
		// The catalog entry is looked up by the definition's channel reference; the factory
		// receives null for the remaining objects and 0 for the last argument.
		ChannelCatalog channelCatalog = catalogService.getChannelCatalog(channelDefinition.getChannelref());
		// Gets the mojoChannel
		Channel newChannel = channelFactory.createChannel(channelCatalog, channelDefinition, context, null, null, null, 0);

		try {
			// Like create, a persistence failure is only logged and the channel is still cached,
			// but no ADDED event is posted here.
			channelConfiguration.add(newChannel);
		} catch (ConfigurationException e) {
			logger.error("impossible to persist the channel {}", channelDefinition.getChannelref(), e);
		}
		mapChannels.put(newChannel.getId(), newChannel);
		return newChannel;
	}

	public Collection<FunctionalBlock> createFunctionnalBlock(MappableChannel channel, ChannelCatalog channelCatalog, Integer ajs, int objectIndex, int propertyId, ChannelOfProduct channelOfProduct) {
		return functionalBlockFactory.create(channelCatalog, channelOfProduct, ajs, objectIndex, propertyId, channel);
	}

	public Map<Long, Parameter> createParameters(ChannelCatalog channelCatalog, int ajs, int functionObjectIndex, int propertyId) {
		return functionalBlockFactory.getParametersOfFunctionalBlockFromCatalog(channelCatalog, ajs, functionObjectIndex, propertyId);
	}

	/**
	 * gets a list of functions from Catalog that are defined to the type of this Channel
	 *
	 * @param channel the channel
	 * @return a list of functions
	 */
	public List<FunctionOfChannel> getFunctionsOfChannel(final Channel channel) {
		List<FunctionOfChannel> functionsOfChannel = new ArrayList<FunctionOfChannel>();
		// A channel without a catalog reference gets an empty list; otherwise the catalog is
		// queried with the reference's bytes in the platform default charset.
		if (channel.getChannelCatalogReference() == null) {
			return functionsOfChannel;
		}
		return catalogService.getFunctionsOfChannel(channel.getChannelCatalogReference().getBytes());
	}

	/**
	 * Updates a list of groupAddresses of a channel
	 *
	 * @param channel The channel owning the Datapoint
	 * @param dataPoint The DataPoint to be updated
	 * @throws ChannelException if the channel has no functional block
	 */
	public void updateDatapointGroupAddresses(Channel channel, DataPoint dataPoint) throws ChannelException {
		// A null channel or one without functional blocks is rejected before any path is built.
		if (channel == null || CollectionUtils.isNullOrEmpty(channel.getFunctionalBlocks())) {
			throw new ChannelException("channel in parameter has no functional block", ChannelExceptionCode.GROUP_ADDRESS_ERROR);
		}
		// Only the first functional block is used, so the path is [channel node,
		// "FunctionalBlocks", first block node, "datapoints", datapoint node].
		String functionalBlockId = channel.getFunctionalBlocks().iterator().next().getNodeName();
		String[] path = new String[] { channel.getNodeName(), "FunctionalBlocks",
				functionalBlockId, "datapoints", dataPoint.getNodeName() };
		Map<String, Object> adress = dataPoint.getGroupAddressesMap();
		logger.debug("Add group adress " + adress.keySet() + " to " + Arrays.toString(path));
		// updateNode logs persistence errors instead of throwing them, so this method returns
		// normally even when the write failed.
		updateNode(path, adress);
	}

	public LocalizationChannel getLocalizationChannel(final Product product) throws ProductException {
		// Check if sec product
		if (!ProductProfile.SEC.equals(product.getProfile())) {
			return null;
		}

		// Get localization channel filter
		Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).withReferences(LocalizationChannelType.getTypes()).build();

		// Find the channel
		List<Channel> channels = getChannels(filter);
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return null;
		} else {
			// Only the first match is returned and cast; further matches are ignored.
			return (LocalizationChannel) channels.get(0);
		}
	}

	/**
	 * Get the channel by its id, or the single channel matching the filter when no id is given
	 * 
	 * @param channelId
	 *            the channel Id
	 * @param properties
	 *            the channel filter
	 * @return the channel
	 * @throws ChannelException
	 *             if no channel is found
	 */

	public Channel getChannel(Long channelId, Map<String, Object> properties) throws ChannelException {
		logger.debug("updateParameter - channel {} - properties {}", channelId, properties);

		// Without an id, the filter must match exactly one channel: zero or several matches throw.
		// With an id, only the map is consulted and no load is triggered.
		if (channelId == null) {
			List<Channel> filteredChannels = new ArrayList<Channel>(getChannels(properties));

			if (filteredChannels.size() == 1) {
				return filteredChannels.get(0);
			} else {
				throw new ChannelException("Parameter not found", ChannelExceptionCode.PARAMETER_ERROR);
			}
		}
		Channel channel = getChannel(channelId);
		if (channel == null) {
			throw new ChannelException("No channel Found", ChannelExceptionCode.PARAMETER_ERROR);
		}
		return channel;
	}

	public void removeChannelsByProductId(Long productId, boolean sendEvent) {
		Map<String, Object> filter = new HashMap<String, Object>();
		// The product id is wrapped in a list as the value for the "product.id" filter key.
		filter.put("product.id", Arrays.asList(productId));
		removeChannels(filter, sendEvent);
	}

	/**
	 * Do a research of all output datapoints of all channels with the given groupAddress
	 *
	 * @param address the groupAdress to find
	 * @return the matching datapoints
	 */
	public List<DataPoint> getTransmittersByAddress(final GroupAddress address) {
		// Scans every datapoint of every cached channel and keeps only output datapoints whose
		// address set contains the address.
		List<DataPoint> transmittersWithAddress = new ArrayList<DataPoint>();

		for (Channel channel : mapChannels.values()) {
			for (DataPoint datapoint : channel.getDatapointList()) {
				if (datapoint.isOutput() && datapoint.getAddressSet().contains(address)) {
					transmittersWithAddress.add(datapoint);
				}
			}
		}

		return transmittersWithAddress;
	}

	/**
	 * Linear scan over the cache; the first channel holding a datapoint with this id is returned,
	 * and a null id returns null.
	 */
	public Channel getChannelOfDatapoint(final Long datapointId) {
		if (datapointId == null) {
			return null;
		}

		for (Channel channel : mapChannels.values()) {
			for (DataPoint dataPoint : channel.getDatapointList()) {
				if (datapointId.equals(dataPoint.getId())) {
					return channel;
				}
			}
		}
		return null;
	}

	public DataPoint getDatapointById(final Long datapointId) {
		if (datapointId == null) {
			return null;
		}

		for (Channel channel : mapChannels.values()) {
			for (DataPoint dataPoint : channel.getDatapointList()) {
				if (datapointId.equals(dataPoint.getId())) {
					return dataPoint;
				}
			}
		}
		return null;
	}

	public List<Channel> getChannelsByAddress(final GroupAddress groupAddress) {
		// A null address becomes an empty collection, which yields an empty list without calling
		// getChannels.
		Collection<GroupAddress> groupAddresses = null;
		if (groupAddress == null) {
			groupAddresses = new ArrayList<GroupAddress>();
		} else {
			groupAddresses = Arrays.asList(groupAddress);
		}
		return getChannelsByAddress(groupAddresses);
	}

	public List<Channel> getChannelsByAddress(final Collection<GroupAddress> groupAddresses) {
		List<Channel> channels = null;
		// A null or empty collection returns an empty list; otherwise the addresses are passed
		// under the "groupAddresses" filter key, which can trigger the lazy load.
		if (CollectionUtils.isNullOrEmpty(groupAddresses)) {
			channels = new ArrayList<Channel>();
		} else {
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("groupAddresses", groupAddresses);
			channels = this.getChannels(filters);
		}
		return channels;
	}

	/**
	 * Each channel is persisted and then cached in order; an exception stops the loop, and
	 * channels before it stay updated in both places.
	 */
	public void updateChannels(List<Channel> chanelsToUpdate) throws ChannelException {
		if (!CollectionUtils.isNullOrEmpty(chanelsToUpdate)) {
			for (Channel channel : chanelsToUpdate) {
				updateChannelInConfiguration(channel);
				mapChannels.put(channel.getId(), channel);
			}
		}
	}

	/**
	 * Do a research of all channel with the group address serialNumber
	 *
	 * @param serialNumber the serialNumber of the group addresses to find
	 * @return the matching channels, or null if serialNumber is null
	 */
	public List<Channel> getChannelsByAddressSerialNumber(final SerialNumber serialNumber) {
		List<Channel> channels = null;
		// A null serial number returns null, not an empty list.
		if (serialNumber != null) {
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("serialNumberGroupAddresse", serialNumber);
			channels = this.getChannels(filters);
		}
		return channels;
	}

	/** {@inheritDoc} **/
	@Override
	public List<Channel> createChannelsFromContext(Map<String, Object> context) {
		return this.channelFactory.createChannelsFromContext(context);
	}

	public Collection<GroupAddress> getGroupAddresses(Long datapointId) {
		// A null or unknown datapoint id returns an empty collection.
		Collection<GroupAddress> groupAddresses = new ArrayList<GroupAddress>();
		DataPoint datapoint = this.getDatapointById(datapointId);
		if (datapoint != null) {
			groupAddresses.addAll(datapoint.getAddressSet());
		}
		return groupAddresses;
	}

	public void updateLocation(Long channelId, String location) {
		Channel channel = mapChannels.get(channelId);
		// An unknown id is ignored; the cached channel's location changes only after the
		// persistence write succeeds, so a failed write leaves both sides unchanged.
		if (channel != null) {
			try {
				channelConfiguration.updateProperty("Channels", channelId, "Location",
						location);
				channel.setLocation(location);
			} catch (ConfigurationException e) {
				logger.error("error while saving into configuration channel property", e);
			}
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		// As in every unbind method here, the reference is cleared only if it is still the
		// instance being unbound.
		if (catalogService == service) {
			catalogService = null;
		}
	}

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin admin) {
        if (eventAdminService == admin) {
            eventAdminService = null;
        }
    }

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (groupAddressRepository == repository) {
			groupAddressRepository = null;
		}
	}

	protected void bindChannelConfiguration(ChannelConfiguration channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}

	protected void unbindChannelConfiguration(ChannelConfiguration configuration) {
		if (channelConfiguration == configuration) {
			channelConfiguration = null;
		}
	}

	protected void bindChannelFactory(ChannelsFactory channelFactory) {
		this.channelFactory = channelFactory;
	}

	protected void unbindChannelFactory(ChannelsFactory factory) {
		if (channelFactory == factory) {
			channelFactory = null;
		}
	}

	protected void bindFunctionalBlockFactory(FunctionalBlockFactory functionalBlockFactory) {
		this.functionalBlockFactory = functionalBlockFactory;
	}

	protected void unbindFunctionalBlockFactory(FunctionalBlockFactory factory) {
		if (functionalBlockFactory == factory) {
			functionalBlockFactory = null;
		}
	}
}
