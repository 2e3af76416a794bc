package com.welvera.easy.services.localization.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.link.LinkedChannelsService;
import com.welvera.easy.services.localization.LocalizationConstants;
import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.LocalizationItemTypesEnum;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.entity.Localization;
import com.welvera.easy.services.localization.entity.LocalizationItem;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.services.localization.request.LocalizationRequestFactory;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class defined to manage the localization of devices. 
 * From one side we can search for the device to identify it and from the other side we can already know the device and use this function to visualize it for himself
 */
@Component(metatype = false)
@Service(LocalizationManager.class)
public class LocalizationManagerImpl extends AbstractAsyncEventHandler implements LocalizationManager, TimerListener {

	// CHECKSTYLE IGNORE MultipleStringLiteralsCheck FOR NEXT 1 LINE
		
	/**
	 * The default client key is used when the request is raised by the Bundle itself, 
	 * for example when detecting a channel locally or when refreshing the localization items
	 */
	private static final long DEFAULT_CLIENT_KEY = 0;
	/**
	 * Prefix of the error logged by validateLocalizationItem when an item type is neither CHANNEL
	 * nor PRODUCT; the item type is appended directly after it.
	 */
	private static final String UNKNOWN_ITEM_TYPE = "Unknown item type";
	
	private Logger logger;
	/**
	 * Service to access the persistence
	 */
	@Reference
	PersistenceService persistenceService;
	/**
	 * Service to send events
	 */
	@Reference
	EventAdmin eventAdminService;
	/**
	 * Service to process the localization requests
	 */
	@Reference
	RequestManager requestManager;
	/**
	 * Service to get information on the Channel 
	 */
	@Reference
	ChannelDAO channelDao;
	/**
	 * Service to get information on the Product 
	 */
	@Reference
	ProductDAO productDAO;
	/**
	 * Service to get timers
	 */
	@Reference
	private Timer timer;
	/**
     * Service to get LinkedChannels
     */
    @Reference
    private LinkedChannelsService linkedChannelsService;

	private ServiceRegistration serviceRegistration;
	/**
	 * Holds only CHANNEL-typed items, because products are expanded into their channels before
	 * being stored. It is a synchronized wrapper, so any iteration over it must hold its lock, as
	 * changeEffectOfLocalizationItems does.
	 */
	private Collection<LocalizationItem> localizationItems;
	private Localization localization;
	/**
	 * Integer code passed to LocalizationEffectsEnum.getEnum each time an item is built. It is
	 * loaded from persistence on activation and replaced by updateLocalizationEffect.
	 */
	private Integer effect;
	/**
	 * The id of the current visualized channel. 
	 * If it is equal to 0, the current visualized channel is undefined.
	 */
	private Long visualizedChannelId;
	/**
	 * Contains the current localized channels (products are expanded into their channels).
	 * In visualization mode, these channels are removed when another channel is visualized.
	 */
	private List<LocalizationItem> localizationChannels;

	/**
	 * Default constructor
	 */
	public LocalizationManagerImpl() {
		// A visualizedChannelId of 0 means no channel is visualized. Every reset in this class
		// writes 0 rather than null.
		logger = LoggerFactory.getLogger(this.getClass());
		// Wrapped as synchronized because the list is read and changed both by event callbacks and
		// by calls through the service interface.
		this.localizationItems = Collections.synchronizedCollection(new ArrayList<LocalizationItem>());
		this.localization = new Localization(false, 0, false);
		this.visualizedChannelId = (long) 0;
		this.localizationChannels = new ArrayList<>();
	}

	@Activate
	@Modified
	protected void activate(ComponentContext ctxt) {

		BundleContext bc = ctxt.getBundleContext();
		if (serviceRegistration == null) {
			Dictionary<String, Object> dict = new Hashtable<String, Object>();
			// These three topics are the only ones doHandleEvent acts on. Any other topic only
			// reaches its debug branch.
			final String[] topics = new String[] { "com/welvera/knxng/services/requestEvent/Request/FINISHED",
					"com/welvera/knxng/services/requestEvent/Request/ERROR",
					"com/welvera/knxng/services/localizationitem/DETECTED" };
			dict.put("event.topics", topics);
			serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
		}
		// Runs after registration, so effect can still be null if an event is delivered before it
		// is loaded.
		loadConfigurationFromPersistence();
	}
	
	@Deactivate
	protected void deactivate() {
		
		// localizationModeStopped is called directly after the stop request. This way the timers
		// are removed and STOPPED is posted even if the request fails, or its FINISHED event never
		// arrives once the handler is unregistered.
		stopLocalization();
		localizationModeStopped();
		
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}
	}

	/**
	 * Starts the localization mode. 
	 * If the duration is too short (under 30000 ms), an exception is raised.
	 * @param duration
	 * @throws LocalizationException
	 */
	@Override
	public void startLocalization(int duration) throws LocalizationException {

		if (logger.isInfoEnabled()) {
			logger.info("Localization: Start localization mode for " + duration + "ms");
		}
		// The lower bound keeps the timer 2 delay, duration - 30000, from going negative. For
		// example, 30000 ms gives a delay of 0 and 120000 ms gives 90000.
		if (duration < 30000) {
			throw new LocalizationException(
					"Try to start the localization mode with a duration too short",
					LocalizationExceptionCode.BAD_REQUEST);
		}
		// The duration is stored before the request is sent, because localizationModeStarted reads
		// it when the FINISHED event for the start request arrives.
		localization.setDuration(duration);
		try {
			requestManager.processRequestSynchronously(LocalizationRequestFactory
					.createStartLocalizationModeRequest());
		} catch (RequestResponseException e) {
			logger.error("Impossible to add stop localization request to the requestManager", e);
		}
	}

	/**
	 * Stops the localization mode
	 */
	@Override
	public void stopLocalization() {
		if (logger.isInfoEnabled()) {
			logger.info("Localization: Stop localization mode");
		}
		try {
			requestManager.processRequestSynchronously(LocalizationRequestFactory
					.createStopLocalizationModeRequest());
			// Reached only when the synchronous request did not throw, so a failed stop leaves the
			// visualized channel unchanged.
			visualizedChannelId = (long) 0;
		} catch (RequestResponseException e) {
			logger.error("Impossible to add stop localization request to the requestManager", e);
		}
	}

	/**
	 * Adds a LocalisationItem to color the corresponding LOC on the HMI
	 * @param item it contains information on the item added (its id and its type)
	 * @param manualLoc allows to know if it's manual localization (or configuration)
	 * @param clientKey
	 * @throws LocalizationException
	 */
	@Override
	public void addLocalizationItem(LocalizationItem item, boolean manualLoc, Long clientKey) throws LocalizationException {
		// channel validation
		validateLocalizationItem(item);

		// CHECKSTYLE IGNORE NestedIfDepthCheck FOR NEXT 3 LINES
		if (item.getItemType() != LocalizationItemTypesEnum.PRODUCT && localizationItems.contains(item)) {
			// Products skip this check because the collection only holds their channels, never a
			// product item. Adding a product that is already shown therefore still goes through
			// the add path.
			logger.debug("channel is already a localized channel. It can not be added.");
		} else {

			// If we detect a channel/product, we delete the current localization channels
			if (localization != null && localization.isVisualization()) {
				// Visualization is exclusive: the channels shown so far are removed before the new
				// item is recorded.
				removeLocalizationChannels(clientKey);
			}

			// add channel/product to the list
			if (item.getItemType() == LocalizationItemTypesEnum.CHANNEL) {
				addOrRemoveChannelToLocalizationItems(item, true);
			} else {
				// if item type is a product
				addOrRemoveProductToLocalizationItems(item, true);
			}

			try {
				// In visualization, we also create added items for channels linked
				if (localization != null && localization.isVisualization()) {
					// In visualization the add requests go only to the ids returned by
					// linkedChannelsService. The item passed in is recorded locally, and manualLoc
					// is not forwarded (false is sent).
					Set<Long> ids = linkedChannelsService.getChannels(item.getItemId());
					for (Long id : ids) {
						LocalizationItem localizationChannel = new LocalizationItem(id,
								LocalizationItemTypesEnum.CHANNEL,
								LocalizationEffectsEnum.getEnum(effect));
						addOrRemoveChannelToLocalizationItems(localizationChannel, true);
						requestManager.addRequest(LocalizationRequestFactory
								.createAddLocalizationItemRequest(localizationChannel, false, clientKey));
					}
				} else {
					requestManager.addRequest(LocalizationRequestFactory.createAddLocalizationItemRequest(
							item, manualLoc, clientKey));
				}
			} catch (RequestResponseException e) {
				logger.error("Impossible to add addLocalizationitemRequest to the requestManager", e);
			}
		}
	}

	/**
	 * Removes all current localization items
	 */
	@Override
	public void removeLocalizationItems() {
		//We delete the localized items
		localizationItems.clear();
		// Local state is cleared at once. localizationChannels is kept, so
		// removeLocalizationChannels can still send remove requests for those channels later.
		try {
			requestManager.addRequest(LocalizationRequestFactory.createRemoveLocalizationItemsRequest());
		} catch (RequestResponseException e) {
			logger.error("Impossible to add removeLocalizationItemsRequest to the requestManager", e);
		}
		// Don't delete current localization channels
	}

	/**
	 * Removes one localisation item (it can be a channel or a product)
	 * @param id the id of the item deleted
	 * @param manualLoc allows to know if it's manual localization (or configuration)
	 * @param clientKey
	 * @throws LocalizationException
	 */
	@Override
	public void removeLocalizationItem(Long id, boolean manualLoc, Long clientKey) throws LocalizationException {
		// The type is derived from the id, not supplied by the caller, so a product id removes all
		// of that product's channels.
		LocalizationItem item = validateItemId(id);

		// Same rule as in addLocalizationItem: the membership check applies to channels only.
		if (item.getItemType() != LocalizationItemTypesEnum.PRODUCT && !localizationItems.contains(item)) {
			logger.debug("channel is not a localized channel. It can not be removed.");
		} else {
			// remove channel/product to the list
			if (item.getItemType() == LocalizationItemTypesEnum.CHANNEL) {
				addOrRemoveChannelToLocalizationItems(item, false);
			} else {
				addOrRemoveProductToLocalizationItems(item, false);
			}

			try {
				// In visualization, we also remove items linked to the channel
				if (localization != null && localization.isVisualization()) {
					// Mirrors addLocalizationItem: in visualization only the linked channel ids
					// get remove requests.
					Set<Long> ids = linkedChannelsService.getChannels(item.getItemId());
					for (Long idChannel : ids) {
						LocalizationItem localizationChannel = new LocalizationItem(idChannel,
								LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
						addOrRemoveChannelToLocalizationItems(localizationChannel, false);
						requestManager.addRequest(LocalizationRequestFactory
								.createRemoveLocalizationItemRequest(localizationChannel, false, clientKey));
					}
				} else {
					requestManager.addRequest(LocalizationRequestFactory
							.createRemoveLocalizationItemRequest(item, manualLoc, clientKey));
				}
			} catch (RequestResponseException e) {
				logger.error("Impossible to add removeLocalizationitemRequest to the requestManager", e);
			}
		}
	}

	/**
	 * Loads localization default effect from persistence
	 */
	private void loadConfigurationFromPersistence() {
		
		// The default is set first, so a missing entry or a persistence error still leaves a
		// usable effect.
		effect = LocalizationManagerConfiguration.LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE.getIntValue();
		try {
			Map<String, Map<String, Object>> config = persistenceService.getEntity("PlatformConfiguration", "LocalizationManager");
			// The entity is looked up under the same key, "LocalizationManager", as the map entry
			// inside it.
			if (config != null && config.containsKey("LocalizationManager")) {
				LocalizationManagerConfiguration lCfg = new LocalizationManagerConfiguration();
				lCfg.fromMap(config.get("LocalizationManager"));
				effect = lCfg.getLocalizationEffects().getIntValue();
			}
		} catch (PersistenceException e) {
			logger.debug("LocalizationManager: an error occured while trying to get configuration from peristence.", e);
		}
		logger.debug("LocalizationManager: effect value after initialization from peristence: {}.", effect);
	}

	/**
	 * Validates that the itemId corresponds to an existing object in the Easy application
	 * @param id
	 * @return the LocalizationItem if its type is correct, else an exception is raised
	 * @throws LocalizationException
	 */
	private LocalizationItem validateItemId(Long id) throws LocalizationException {
		// check if there is a product with the id
		boolean isProduct = (productDAO.findById(id) != null);
		// if it is not a product, it can be a channel
		boolean isChannel = false;
		// Products are looked up first, so an id that matches both a product and a channel is
		// treated as a product.
		if (!isProduct) {
			Channel channel = channelDao.getChannel(id);
			isChannel = channel != null;
		}
		// If the id is not found
		if (!isChannel && !isProduct) {
			throw new LocalizationException("No channel or product found with id " + id,
					LocalizationExceptionCode.BAD_REQUEST);
		}
		// if the id correspond to an item, we define its type
		LocalizationItemTypesEnum itemType = isProduct ? LocalizationItemTypesEnum.PRODUCT : LocalizationItemTypesEnum.CHANNEL;
			
		return new LocalizationItem(id, itemType, LocalizationEffectsEnum.getEnum(effect));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Localization getLocalization() {
		return localization;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<LocalizationItem> getLocalizationItems() {
		// Returns a copy so callers can iterate without holding the lock of the synchronized
		// collection.
		return new ArrayList<>(localizationItems);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LocalizationItem getLocalizationItem(Long id) {
		synchronized (localizationItems) {
			for (LocalizationItem item : localizationItems) {
				if (item.getItemId().equals(id)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void timer(int timerId) {
		// Timer ids 2 and 3 are the only ones scheduled by this class, in localizationModeStarted
		// and in case 2 below.
		switch (timerId) {
		//The timerId 3 is  set to stop the localization mode when its time elapsed.
		case 3:
			stopLocalization();
			break;
		//The timerId 2 fires 30s before the end of the localization mode: it notifies a refresh and schedules the stop timer
		case 2:
			sendEvent("com/welvera/knxng/services/localization/REFRESH");
			// Schedules timer 3 for 30000 ms later, which is the end of the mode. For example,
			// with a 120000 ms duration: timer 2 at 90000 ms, then timer 3 at 120000 ms.
			timer.addNotifyListener(this, 1, 0, 30000L, 3);
			break;
		default:
			logger.info("Received an unknown timer : " + timerId);
			break;
		}
	}

	@Override
	public void refreshLocalizationModeAndItems() {
		// The refresh request is queued first, then one add request per current item. The refresh
		// request has no FINISHED handling in onRequestFinished.
		try {
			requestManager.addRequest(
					LocalizationRequestFactory.createRefreshLocalizationModeRequest());
		} catch (RequestResponseException e) {
			logger.error("Impossible to add request to start localization to the request manager", e);
		}

		// Iterates the synchronized collection while holding its lock.
		synchronized (localizationItems) {
			for (LocalizationItem item : localizationItems) {
				try {
					requestManager.addRequest(LocalizationRequestFactory
							.createAddLocalizationItemRequest(item, false, DEFAULT_CLIENT_KEY));
				} catch (RequestResponseException e) {
					logger.error("Impossible to do a createAddLocalizationItemRequest", e);
				}
			}
		}
	}

	/**
	 * Send an `topic` event without parameter
	 * @param topic the topic to send
	 */
	private void sendEvent(String topic) {
		sendEvent(topic, new HashMap<Object, Object>());
	}

	/**
	 * Send a `topic` event with parameter(s)
	 * @param topic the topic to send
	 * @param params the parameters that the event contains
	 */
	private void sendEvent(String topic, Map<Object, Object> params) {
		// postEvent delivers asynchronously, so listeners may receive the event after this method
		// returns.
		eventAdminService.postEvent(new Event(topic, params));
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void doHandleEvent(Event event) {
		
		switch (event.getTopic()) {
		case "com/welvera/knxng/services/requestEvent/Request/FINISHED":
			// The response properties arrive as a raw Map and are cast without a check; a null
			// value is handled by the callee.
			onRequestFinished((Map<String, Object>) event.getProperty("responseProperties"));
			break;
		case "com/welvera/knxng/services/requestEvent/Request/ERROR":
			onRequestError((Map<String, Object>) event.getProperty("responseProperties"));
			break;
		case "com/welvera/knxng/services/localizationitem/DETECTED":
			try {
				onChannelDetected(event);
			} catch (LocalizationException e) {
				logger.error("Impossible to handle channel detection", e);
			}
			break;
		default:
			logger.debug("received a topic not managed: " + event.getTopic());
		}
	}
	
	/**
	 * Sends an error event on the localization error topic
	 * if there is an error during the execution of one of the request
	 * These errors result from the creation of removal of an LocItem or from the start, stop or refresh of the localization mode
	 * @param properties
	 */
	private void onRequestError(Map<String, Object> properties) {

		// A missing property map or action is only logged, so a request issued by another bundle
		// never produces an ERROR event here.
		if (properties == null) {
			logger.debug("treatRequestError : Properties are null, impossible to treat response");
			return;
		}

		String action = (String) properties.get("action");
		if (action == null) {
			logger.debug("treatRequestError : Action is null, impossible to treat response");
			return;
		}

		// Only these five localization actions are turned into a generic ERROR event; any other
		// action is ignored.
		switch (action) {
			case "addLocalizationItem":
			case "removeLocalizationItem":
			case "startLocalizationMode":
			case "stopLocalizationMode":
			case "refreshLocalizationMode":
				Map<Object, Object> params = new HashMap<>();
				params.put("message", "Error during localization");
				sendEvent("com/welvera/knxng/services/localization/ERROR", params);
				break;
			default:
				logger.debug("Ignore this error");
				break;
		}
	}
	
	/**
	 * Treats the different properties of the request finished
	 * @param properties
	 */
	private void onRequestFinished(Map<String, Object> properties) {
		
		if (properties == null) {
			logger.debug("treatRequestFinished : Properties are null, impossible to treat response");
			return;
		}
		
		String action = (String) properties.get("action");
		if (action == null) {
			logger.debug("treatRequestFinished : Action is null, impossible to treat response");
			return;
		}
		
		// refreshLocalizationMode and changeEffect requests end in the default branch, which takes
		// no action.
		switch (action) {
			case "addLocalizationItem":
				itemAdded(properties);
				break;
			case "removeLocalizationItem":
				itemRemoved(properties);
				break;
			case "removeLocalizationItems":
				itemsRemoved();
				break;
			case "startLocalizationMode":
				localizationModeStarted();
				break;
			case "stopLocalizationMode":
				localizationModeStopped();
				break;
			default:
				logger.debug("LocalizationManager onRequestFinished : No action to do for this topic : " + action);
				break;
		}
	}
	
	/**
	 * Treats the finished request addLocalizationItem.
	 * Sends an event on the localization item added topic.
	 * @param properties
	 */
	private void itemAdded(Map<String, Object> properties) {
		LocalizationItem addedItem = (LocalizationItem) properties.get("item");
		
		if (addedItem != null) {
			// A missing clientKey becomes 0, the same value as DEFAULT_CLIENT_KEY. An absent or
			// non-Boolean manualLoc counts as false.
			Long clientKey = properties.get("clientKey") == null ? 0 : (Long) properties.get("clientKey");
			 boolean manualLoc = Boolean.TRUE.equals(properties.get("manualLoc"));
			sendTopicAddedOrRemovedEvent(addedItem, true, manualLoc, clientKey);	
		} else {
			logger.error("Added item is null, impossible to treat response");
		}
	}
	
	/**
	 * Treats the finished request removeLocalizationItem.
	 * Sends an event on the localization item removed topic.
	 * @param properties
	 */
	private void itemRemoved(Map<String, Object> properties) {
		LocalizationItem removedItem = (LocalizationItem) properties.get("item");
		
		if (removedItem != null) {
			Long clientKey = properties.get("clientKey") == null ? 0 : (Long) properties.get("clientKey");
			boolean manualLoc = Boolean.TRUE.equals(properties.get("manualLoc"));
			sendTopicAddedOrRemovedEvent(removedItem, false, manualLoc, clientKey);
		} else {
			logger.error("Removed item is null, impossible to treat response");
		}
	}

	/**
	 * For a product, we search its channels and add or remove LocalisationItems for those channels
	 * @param item the product
	 * @param isAdded true if we add the channel, false if we remove it
	 */
	private void addOrRemoveProductToLocalizationItems(LocalizationItem item, boolean isAdded) {
		// Channels that are LocalizationChannel instances are filtered out. Each remaining channel
		// gets the product item's effect, not the current effect field.
		Long productId = item.getItemId();
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		Map<String, Object> filter = channelFilterBuilder
				.withProductIds(Arrays.asList(productId))
				.withoutInstanceChannel(LocalizationChannel.class)
				.build();
		List<Channel> channels = channelDao.getChannels(filter);
		for (Channel channel : channels) {
			LocalizationItem channelItem = new LocalizationItem(channel.getId(),
					LocalizationItemTypesEnum.CHANNEL, item.getEffect());
			addOrRemoveChannelToLocalizationItems(channelItem, isAdded);
		}
	}

	/**
	 * Add or remove LocalizationItem to/from corresponding collections
	 * @param channelItem
	 * @param isAdded
	 */
	private void addOrRemoveChannelToLocalizationItems(LocalizationItem channelItem, 
			boolean isAdded) {
		
		// Both collections are updated together, and duplicates are skipped, so adding the same
		// channel twice leaves one entry in each.
		synchronized (localizationItems) {
			if (isAdded) {
				if (!localizationItems.contains(channelItem)) {
					localizationItems.add(channelItem);
				}
				if (!localizationChannels.contains(channelItem)) {
					localizationChannels.add(channelItem);
				}
			} else {
				localizationItems.remove(channelItem);
				localizationChannels.remove(channelItem);
			}
		}
	}

	/**
	 * Sends an event on the localization item added or removed topic
	 * @param item the item added or removed (its id and type are sent)
	 * @param add true to send the added event, false to send the removed event
	 * @param manualLoc
	 * @param clientKey 
	 */
	private void sendTopicAddedOrRemovedEvent(LocalizationItem item, boolean add, boolean manualLoc, Long clientKey) {
		Map<Object, Object> params = new HashMap<>();
		params.put("id", item.getItemId());
		params.put("type", item.getItemType().getIntValue());
		params.put("clientKey", clientKey);
		params.put(LocalizationConstants.LOCALIZATION_MANUAL_LOC, manualLoc);

		if (add) {
			sendEvent("com/welvera/knxng/services/localizationitem/ADDED", params);
		} else {
			sendEvent("com/welvera/knxng/services/localizationitem/REMOVED", params);
		}
	}
	
	/**
	 * All the localization items are removed.
	 * There is no event sent.
	 */
	private void itemsRemoved() {
		//We delete all the localized items
		localizationItems.clear();
	}

	/**
	 * Notifies the start of the localization mode and schedules the timer 2,
	 * which fires 30s before the end of the localization mode.
	 */
	private void localizationModeStarted() {
		// Old timers 2 and 3 are removed first, so restarting an active mode leaves exactly one
		// pending schedule. The timer can be null after unbindTimer, in which case no end of mode
		// is scheduled.
		localization.setState(true);
		if (timer != null) {
			timer.removeListener(this, 2);
			timer.removeListener(this, 3);
			timer.addNotifyListener(this, 1, 0,
					localization.getDuration() - 30000,
					2);
		}
		//We notify the HMI that the localization mode has started
		sendEvent("com/welvera/knxng/services/localization/STARTED");
	}

	/**
	 * Notifies the end of the localization mode, removes the listener associated with the timer, sets `state` attribute to false, 
	 * invokes `itemsRemoved` and notifies the HMI that the localization mode has stopped
	 */
	private void localizationModeStopped() {
		
		// Both timers are removed so a pending timer 3 cannot run stopLocalization again after the
		// mode has ended.
		if (timer != null) {
			timer.removeListener(this, 2);
			timer.removeListener(this, 3);
		}
		// Visualization is turned off with the mode; the visualized channel id is reset only by
		// stopLocalization and stopVisualization.
		localization.setState(false);
		localization.setVisualization(false);
		//If we stop localization, then we don't visualize anymore
		itemsRemoved();
		//On notifie le hmi que le mode localisation est stoppé
		sendEvent("com/welvera/knxng/services/localization/STOPPED");
	}
	
	/**
	 * Looks up the channels matching the detected channel index and product individual address
	 * and handles their physical localization
	 * @param event the detection event
	 * @throws LocalizationException
	 */
	private void onChannelDetected(Event event) throws LocalizationException {
		
		// Both properties are required; if either is missing the event is only logged and no
		// lookup is made.
		if (event.getProperty("channelIndex") == null) {
			logger.error("Detect a channel with channel index null");
		} else if (event.getProperty("individualAddress") == null) {
			logger.error("Detect a channel with product individual address null");
		} else {
			Integer channelIndex = (Integer) event.getProperty("channelIndex");
			Integer individualAddress = (Integer) event.getProperty("individualAddress");
			// The lookup matches the product individual address and the channel index together,
			// and "isDevice" false leaves out device channels.
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("channelProductIndividualAddressFilter", individualAddress);
			filters.put("Index", Arrays.asList(channelIndex));
			filters.put("isDevice", false);
			List<Channel> channels = channelDao.getChannels(filters);
			onPhysicalLocalization(channels);
		}
	}

	/**
	 * This function detects physically a channel.
	 * The difference between the manual localization and the physical localization is that the LocalizationItem is delete or add directly 
	 * by the detection of the channel.
	 * If the visualization mode is started, 
	 * it starts a visualization (in exclusive mode, there is no identification mode for the clients HMI)
	 * else it sends a localization item to client's HMI (to be able to do a toggle on the item)
	 *
	 * @param channels channels localized(/concerned by the change of state)
	 * @throws LocalizationException 
	 */
	private void onPhysicalLocalization(List<Channel> channels) throws LocalizationException {
		
		// Detections that match no channel are ignored.
		if (channels == null || channels.isEmpty()) {
			//do nothing
		} else if (localization != null && localization.isVisualization()) {
			List<Long> ids = new ArrayList<>();
			synchronized (localizationItems) {
				for (LocalizationItem localizationItem : localizationItems) {
					ids.add(localizationItem.getItemId());
				}
			}
			// In visualization only the first matching channel is toggled: shown if absent,
			// removed if present.
			Channel channel = channels.get(0);
			if (ids.contains(channel.getId())) {
				removeVisualizationItem(channel.getId(), DEFAULT_CLIENT_KEY);
			} else {
				addVisualizationItem(channel.getId(), DEFAULT_CLIENT_KEY);
			}
		} else {
			// Outside visualization every matching channel is toggled with manualLoc true.
			for (Channel channel : channels) {
				sendLocalizationItem(channel);
			}
		}
	}

	/**
	 * The goal here is to be able to send a toggling on the HMI.
	 * Adds or removes a LocalisationItem for a given channel (depending on its current state)
	 * @param c channel localized(/concerned by the change of state)
	 * @throws LocalizationException
	 */
	private void sendLocalizationItem(Channel c) throws LocalizationException {
		// The lookup with contains() relies on LocalizationItem equality for an item built here
		// with the current effect.
		LocalizationItem item = new LocalizationItem(c.getId(), LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
		//On prépare l'event au cas où
		Map<Object, Object> params = new HashMap<>();
		params.put("id", item.getItemId());
		params.put("type", item.getItemType().getIntValue());
		//If the localizationItem is already localized, it is removed, else it is added.
		if (localizationItems.contains(item)) {
			removeLocalizationItem(item.getItemId(), true, DEFAULT_CLIENT_KEY);
		} else {
			addLocalizationItem(item, true, DEFAULT_CLIENT_KEY);
		} 
	}


	/**
	 * Validates that the item corresponds to an existing channel or product in the Easy application
	 * @param item
	 * @throws LocalizationException if no channel or product is found
	 */
	private void validateLocalizationItem(LocalizationItem item) throws LocalizationException {

		// An unknown type is only logged, so the caller goes on as if validation passed.
		switch (item.getItemType()) {
		case CHANNEL:
			Channel channel = channelDao.getChannel(item.getItemId());
			if (channel == null) {
				throw new LocalizationException("No channel found with id " + item.getItemId(), LocalizationExceptionCode.BAD_REQUEST);
			}
			break;
		case PRODUCT:
			Product product = productDAO.findById(item.getItemId());
			if (product == null) {
				throw new LocalizationException("No product found with id " + item.getItemId(), LocalizationExceptionCode.BAD_REQUEST);
			}
			break;
		default:
			logger.error(UNKNOWN_ITEM_TYPE+ item.getItemType());
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateLocalizationEffect(Integer effect) throws LocalizationException {
		
		// getEnum is resolved before anything changes, so this enum value is used for both the
		// persisted configuration and the change requests.
		LocalizationEffectsEnum localizationEffect = LocalizationEffectsEnum.getEnum(effect);
		this.effect = effect;
		
		try {
			persistenceService.addOrUpdateEntity(new LocalizationManagerConfiguration(localizationEffect));
		} catch (PersistenceException e) {
			logger.error("LocalizationEffect: Write to persistence fails", e);
			throw new LocalizationException("LocalizationEffect: Write to persistence fails", e, LocalizationExceptionCode.BUNDLE_ERROR);
		}
		// Change requests are sent only after the write to persistence succeeds; the UPDATED event
		// follows them.
		changeEffectOfLocalizationItems(localizationEffect);
		sendEvent("com/welvera/knxng/services/localization/UPDATED");
	}

	/**
	 * Change the effect of all current localization items if necessary
	 * @param newEffect the new effect
	 * @throws LocalizationException
	 */
	private void changeEffectOfLocalizationItems(LocalizationEffectsEnum newEffect) throws LocalizationException {
		// Holds the collection's lock during iteration, as a synchronized collection requires. The
		// first failed request stops the loop, and remaining items get no request.
		synchronized (localizationItems) {
			for (LocalizationItem localizationItem : localizationItems) {
				try {
					// Items already using the new effect are skipped.
					if (!localizationItem.getEffect().equals(newEffect)) {
						requestManager.addRequest(LocalizationRequestFactory.changeEffectOfLocalizationItemRequest(localizationItem, newEffect));
					}
				} catch (RequestResponseException e) {
					logger.error("Impossible to add changeEffectOfLocalizationItemRequest to the requestManager", e);
					break;
				}
			}
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getLocalizationEffect() throws LocalizationException {
		return effect;
	}

	@Override
	public boolean isLocalizationModeActivated() {
		return localization != null && localization.getState();
	}

	/**
	 * This method starts the visualization mode
	 * It sends the event
	 */
	@Override
	public void startVisualization() {

		// Has no effect outside localization mode or when visualization is already on, so STARTED
		// is posted at most once per switch.
		if (isLocalizationModeActivated()) {
			if (!localization.isVisualization()) {
				localization.setVisualization(true);
				sendEvent("com/welvera/knxng/services/localization/visualization/STARTED");
			}
		}
	}

	/**
	 * This method stops the visualization mode and resets the visualized channel
	 */
	@Override
	public void stopVisualization() {

		// Only an actual change from visualization to non-visualization resets the channel id and
		// posts STOPPED.
		if (isLocalizationModeActivated()) {
			if (localization.isVisualization()) {
				localization.setVisualization(false);
				visualizedChannelId = (long) 0;
				sendEvent("com/welvera/knxng/services/localization/visualization/STOPPED");
			}
		}
	}

	/**
	 * This method visualizes the given channel.
	 * If the visualization mode has not started, nothing is sent. An unknown channel is refused
	 * and leaves the visualization as it was.
	 * 
	 * @param idChannelTarget the id of the channel we want to visualize
	 * @param clientKey the client request key to monitor the request
	 * @throws LocalizationException 
	 */
	@Override
	public void addVisualizationItem(Long idChannelTarget, Long clientKey) throws LocalizationException {
		if (idChannelTarget == null) {
			throw new LocalizationException("No id found : " + idChannelTarget, LocalizationExceptionCode.BAD_REQUEST);
		}
		Channel channel = channelDao.getChannel(idChannelTarget);
		if (channel == null) {
			throw new LocalizationException("No channel found with id " + idChannelTarget, LocalizationExceptionCode.BAD_REQUEST);
		}
		// Recorded even when visualization is off, so getVisualizedChannelId can return a channel
		// that is not being shown.
		visualizedChannelId = idChannelTarget;
		if (localization != null && localization.isVisualization()) {

			sendVisualizationEvent(idChannelTarget, clientKey, true);

			// in an exclusive mode, if there is already a visualization channel, we remove it
			removeLocalizationChannels(clientKey);
			// we add localization items for linked channels 
			Set<Long> ids = linkedChannelsService.getChannels(channel.getId());
			try {
				for (Long id : ids) {
					LocalizationItem localizationChannel = new LocalizationItem(id, 
							LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
					addOrRemoveChannelToLocalizationItems(localizationChannel, true);
					requestManager.addRequest(LocalizationRequestFactory.createAddLocalizationItemRequest(localizationChannel, false, clientKey));
				}
			} catch (RequestResponseException e) {
				logger.error("Impossible to make a createAddLocalizationItemRequest", e);
			}
		}
	}

	/**
	 * The method that stops the visualization of the channel with the idChannelTarget.
	 * @param idChannelTarget the id of the channel which was visualized
	 * @param clientKey the client request key to monitor the request
	 * @throws LocalizationException 
	 */
	@Override
	public void removeVisualizationItem(Long idChannelTarget, Long clientKey) throws LocalizationException {

		if (idChannelTarget == null) {
			throw new LocalizationException("No id found : " + idChannelTarget, LocalizationExceptionCode.BAD_REQUEST);
		}
		// The id is reset before the mode is checked, so calling this outside visualization still
		// clears the visualized channel.
		visualizedChannelId = (long) 0;
		if (localization != null && localization.isVisualization()) {
			
			sendVisualizationEvent(idChannelTarget, clientKey, false);
			removeLocalizationChannels(clientKey);
		}
	}

	/**
	 * Sends a remove request for every tracked channel and then for every other item, all as
	 * CHANNEL items with the current effect. Both collections are cleared at the end, even if a
	 * request throws part way.
	 */
	private void removeLocalizationChannels(Long clientKey) {
		synchronized (localizationItems) {
			//Remove all localization items for channels
			try {
				for (LocalizationItem localizationChannel : localizationChannels) {
					LocalizationItem itemToDelete = new LocalizationItem(localizationChannel.getItemId(), LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
					requestManager.addRequest(
							LocalizationRequestFactory.createRemoveLocalizationItemRequest(itemToDelete, false, clientKey));
					// Removing each channel here keeps the second loop from sending a second request
					// for it.
					localizationItems.remove(itemToDelete);
				}

				// Then send a remove request for the remaining localization items
				for (LocalizationItem localizationItem : localizationItems) {
					LocalizationItem itemToDelete = new LocalizationItem(localizationItem.getItemId(),
							LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
					requestManager.addRequest(
							LocalizationRequestFactory.createRemoveLocalizationItemRequest(itemToDelete, false, clientKey));
				}
			} catch (RequestResponseException e) {
				logger.error("Impossible to add removeLocalizationItemsRequest to the requestManager", e);
		    }
			localizationItems.clear();
			localizationChannels.clear();
		}
	}
	
	private void sendVisualizationEvent(Long id, Long clientKey, boolean add) {
		Map<Object, Object> params = new HashMap<>();
		// The key is "channelid", unlike the "id" key used by the localization item events.
		params.put("channelid", id);
		params.put("clientKey", clientKey);
		if (add) {
			sendEvent("com/welvera/knxng/services/visualization/ADDED", params);
		} else {
			sendEvent("com/welvera/knxng/services/visualization/DELETED", params);
		}
	}

	@Override
	public Long getVisualizedChannelId() {
		return visualizedChannelId;
	}
	

	/**
     * Binds method used with DS
     * @param persistenceService
     */
	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
    /**
     * Unbinds method used with DS
     * @param persistenceService
     */
	protected void unbindPersistenceService(PersistenceService persistenceService) {
        // The field is cleared only when it still refers to the instance being unbound, so a
        // replacement bound before this call is kept. The other unbind methods follow the same
        // rule.
        if (this.persistenceService == persistenceService) {
            this.persistenceService = null;
        }
    }

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}
	protected void unbindEventAdminService(EventAdmin eventAdminService) {
        if (this.eventAdminService == eventAdminService) {
            this.eventAdminService = null;
        }
    }
	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}
	protected void unbindRequestManager(RequestManager requestManager) {
        if (this.requestManager == requestManager) {
            this.requestManager = null;
        }
    }

	protected void bindChannelDao(ChannelDAO dao) {
		this.channelDao = dao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}
    /**
     * Unbinds method used with DS
     * @param productDAO
     */
	protected void unbindProductDAO(ProductDAO productDAO) {
        if (this.productDAO == productDAO) {
            this.productDAO = null;
        }
    }
	
	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}
	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

	protected void bindLinkedChannelsService(LinkedChannelsService ls) {
		this.linkedChannelsService = ls;
	}
	
	protected void unbindLinkedChannelsService(LinkedChannelsService ls) {
		if (this.linkedChannelsService == ls) {
			this.linkedChannelsService = null;
		}
	}
}
