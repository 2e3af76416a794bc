/*
 * Providers may bind before or after activation: bindProvider records each one with its event
 * handler registrations, registering them at once only when a BundleContext is set, and activate
 * registers those recorded earlier after reloading the stored items. An event reaches
 * handleProviderEvent, which asks the provider for an item and hands it to addItem. All changes to
 * items, providers and itemCounter happen under the instance lock. Deactivate removes every
 * registration but keeps the provider map, so a later activate registers the same providers again.
 */
package com.welvera.osgi.fw.activitylogger.impl;

import com.welvera.osgi.fw.activitylogger.ActivityItem;
import com.welvera.osgi.fw.activitylogger.ActivityItemProvider;
import com.welvera.osgi.fw.activitylogger.ActivityLoggerAdmin;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity log. For every registered {@link ActivityItemProvider} it listens to the
 * provider's topics (and to its filtered topics, with their filter); each event the provider
 * turns into an {@link ActivityItem} is kept under the item's tag. The items are stored through
 * the {@link PersistenceService}, in the configurable {@value #ACTIVITY_LOG_CONFIGURABLE}, one
 * node per tag, so that the log survives a restart.
 */
@Component(immediate = true)
@Service(ActivityLoggerAdmin.class)
public class ActivityLoggerAdminImpl implements ActivityLoggerAdmin {

	/** The configurable the items are stored in. */
	static final String ACTIVITY_LOG_CONFIGURABLE = "ActivityLog";

	/**
	 * Keys of the map stored for each item, read back by loadItems; TAG is written, but loadItems
	 * takes the tag from the node name instead.
	 */
	private static final String SOFTWARE = "software";
	private static final String TAG = "tag";
	private static final String TIME = "time";
	private static final String KEY = "key";
	private static final String ARGUMENTS = "arguments";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private PersistenceService persistenceService;

	/**
	 * Each bound provider maps to the handler registrations made for it; the list stays empty
	 * while there is no BundleContext.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, referenceInterface = ActivityItemProvider.class, bind = "bindProvider", unbind = "unbindProvider")
	private final Map<ActivityItemProvider, List<ServiceRegistration>> providers = new HashMap<ActivityItemProvider, List<ServiceRegistration>>();

	/** The items, by tag, in their order of arrival. */
	private final Map<String, List<ActivityItem>> items = new LinkedHashMap<String, List<ActivityItem>>();

	/**
	 * Non-null only between activate and deactivate; bindProvider checks it to decide whether
	 * handlers can be registered now.
	 */
	private BundleContext bc;

	/** Number of the last item stored, to name the item nodes in order. */
	private long itemCounter;

	@Activate
	protected void activate(BundleContext bundleContext) {
		// The explicit lock pairs with synchronized bindProvider: a provider bound concurrently
		// either sees bc null and is registered by the loop below, or binds after and registers
		// itself, never both.
		synchronized (this) {
			// Items are reloaded before bc is set and handlers exist, because loadItems clears the
			// map and would drop any item an event had already added.
			loadItems();
			bc = bundleContext;
			for (Map.Entry<ActivityItemProvider, List<ServiceRegistration>> provider : providers.entrySet()) {
				provider.getValue().addAll(registerHandlers(provider.getKey()));
			}
		}
	}

	@Deactivate
	protected synchronized void deactivate() {
		for (List<ServiceRegistration> registrations : providers.values()) {
			// unregister also empties each list, so activate can refill it.
			unregister(registrations);
		}
		bc = null;
	}

	@Override
	public synchronized Collection<String> getTags() {
		// A copy, so callers iterate without holding the lock.
		return new ArrayList<String>(items.keySet());
	}

	@Override
	public synchronized void delete(Collection<String> tags) {
		if (tags == null) {
			return;
		}
		for (String tag : tags) {
			try {
				persistenceService.deleteEntity(ACTIVITY_LOG_CONFIGURABLE, tag);
			} catch (PersistenceException e) {
				logger.error("cannot delete the stored activity items of tag {}", tag, e);
			}
			// The tag leaves memory even when the stored deletion fails; its stored items then
			// come back at the next loadItems.
			items.remove(tag);
		}
	}

	/**
	 * Keeps an item under its tag and stores it.
	 */
	synchronized void addItem(ActivityItem item) {
		// An item with a null tag is kept under the empty string, which is never stored, so such
		// items live only until the next reload.
		String tag = item.getTag() == null ? "" : item.getTag();
		List<ActivityItem> tagItems = items.get(tag);
		if (tagItems == null) {
			tagItems = new ArrayList<ActivityItem>();
			items.put(tag, tagItems);
		}
		tagItems.add(item);
		if (!tag.isEmpty()) {
			store(tag, item);
		}
	}

	private void store(String tag, ActivityItem item) {
		Map<String, Object> data = new HashMap<String, Object>();
		if (item.getSoftware() != null) {
			data.put(SOFTWARE, item.getSoftware());
		}
		data.put(TAG, tag);
		data.put(TIME, Long.valueOf(item.getTime()));
		if (item.getKey() != null) {
			data.put(KEY, item.getKey());
		}
		Map<String, Object> arguments = new LinkedHashMap<String, Object>();
		arguments.putAll(item.getArguments());
		data.put(ARGUMENTS, arguments);
		// Zero-padding to 19 digits, the width of Long.MAX_VALUE, makes name order equal numeric
		// order: item 42 becomes 0000000000000000042 and sorts before 0000000000000000100. The
		// pre-increment makes the first item on an empty log number 1.
		String itemName = String.format("%019d", Long.valueOf(++itemCounter));
		try {
			// The tag node is created the first time the tag is stored, before its item nodes are
			// written under it.
			if (persistenceService.getEntity(ACTIVITY_LOG_CONFIGURABLE, tag).isEmpty()) {
				persistenceService.addOrUpdateEntity(new TagNode(tag));
			}
			persistenceService.updateNode(ACTIVITY_LOG_CONFIGURABLE, new String[] { tag }, itemName, data);
		} catch (PersistenceException e) {
			// The item stays in memory even when storing fails, so it is missing only after a
			// reload.
			logger.error("cannot store activity item {}", item, e);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadItems() {
		items.clear();
		// Each entry maps a tag node name to its children, keyed by item node name.
		Map<String, Map<String, Object>> tags = persistenceService.getAllEntities(ACTIVITY_LOG_CONFIGURABLE);
		for (Map.Entry<String, Map<String, Object>> tag : tags.entrySet()) {
			List<ActivityItem> tagItems = new ArrayList<ActivityItem>();
			// item nodes are named by their number, so the name order is the order of arrival
			for (Map.Entry<String, Object> storedItem : new TreeMap<String, Object>(tag.getValue()).entrySet()) {
				// Only map values are item nodes; anything else under the tag node is skipped.
				if (!(storedItem.getValue() instanceof Map)) {
					continue;
				}
				Map<String, Object> data = (Map<String, Object>) storedItem.getValue();
				Map<String, String> arguments = new LinkedHashMap<String, String>();
				Object storedArguments = data.get(ARGUMENTS);
				if (storedArguments instanceof Map) {
					for (Map.Entry<String, Object> argument : ((Map<String, Object>) storedArguments).entrySet()) {
						// Argument values become strings; a stored null becomes the text "null".
						arguments.put(argument.getKey(), String.valueOf(argument.getValue()));
					}
				}
				Object time = data.get(TIME);
				tagItems.add(new ActivityItem((String) data.get(SOFTWARE), tag.getKey(),
						time instanceof Number ? ((Number) time).longValue() : 0L, (String) data.get(KEY), arguments));
				try {
					// Keeps the counter at the highest numbered node, so new items sort after the
					// reloaded ones; a non-numeric name is still loaded as an item but does not
					// move the counter.
					itemCounter = Math.max(itemCounter, Long.parseLong(storedItem.getKey()));
				} catch (NumberFormatException e) {
					logger.debug("activity item node {} is not numbered", storedItem.getKey());
				}
			}
			items.put(tag.getKey(), tagItems);
		}
	}

	private List<ServiceRegistration> registerHandlers(final ActivityItemProvider provider) {
		List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
		// One handler serves every registration of this provider, so plain and filtered topics
		// lead to the same convert call.
		EventHandler handler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				handleProviderEvent(provider, event);
			}
		};
		Collection<String> topics = provider.getTopics();
		// A null or empty topic collection registers no plain handler.
		if (topics != null && !topics.isEmpty()) {
			Dictionary<String, Object> dict = new Hashtable<String, Object>();
			dict.put(EventConstants.EVENT_TOPIC, topics.toArray(new String[topics.size()]));
			registrations.add(bc.registerService(EventHandler.class.getName(), handler, dict));
		}
		Map<String, String> topicsWithFilter = provider.getTopicsWithFilter();
		if (topicsWithFilter != null) {
			for (Map.Entry<String, String> topic : topicsWithFilter.entrySet()) {
				Dictionary<String, Object> dict = new Hashtable<String, Object>();
				dict.put(EventConstants.EVENT_TOPIC, new String[] { topic.getKey() });
				// A null filter registers the topic with no filter, receiving all its events.
				if (topic.getValue() != null) {
					dict.put(EventConstants.EVENT_FILTER, topic.getValue());
				}
				registrations.add(bc.registerService(EventHandler.class.getName(), handler, dict));
			}
		}
		return registrations;
	}

	private void handleProviderEvent(ActivityItemProvider provider, Event event) {
		try {
			// convert runs outside the lock; only addItem is synchronized.
			ActivityItem item = provider.convert(event);
			if (item != null) {
				addItem(item);
			}
		} catch (RuntimeException e) {
			logger.error("activity item provider {} failed on event {}", provider.getClass().getName(), event.getTopic(), e);
		}
	}

	private void unregister(List<ServiceRegistration> registrations) {
		for (ServiceRegistration registration : registrations) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				logger.debug("event handler already unregistered", e);
			}
		}
		registrations.clear();
	}

	protected synchronized void bindProvider(ActivityItemProvider provider) {
		List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
		if (bc != null) {
			registrations.addAll(registerHandlers(provider));
		}
		providers.put(provider, registrations);
	}

	protected synchronized void unbindProvider(ActivityItemProvider provider) {
		// An unknown provider gives null and nothing is unregistered.
		List<ServiceRegistration> registrations = providers.remove(provider);
		if (registrations != null) {
			unregister(registrations);
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService persistenceService) {
		// Cleared only when the departing service is the one held, so a late unbind of an older
		// service leaves a newer binding in place.
		if (this.persistenceService == persistenceService) {
			this.persistenceService = null;
		}
	}

	/**
	 * The stored node of a tag, which holds the item nodes.
	 */
	private static final class TagNode implements MappableEntity {

		/**
		 * Exists only so addOrUpdateEntity can create the parent node for a tag; its node name is
		 * the tag itself.
		 */
		private final String tag;

		TagNode(String tag) {
			this.tag = tag;
		}

		@Override
		public Map<String, Object> toMap() {
			// An empty map, so the tag node carries no property besides its item children.
			return new HashMap<String, Object>();
		}

		@Override
		public void fromMap(Map<String, Object> properties) {
			// a tag node has no property of its own
		}

		@Override
		public String getConfigurable() {
			return ACTIVITY_LOG_CONFIGURABLE;
		}

		@Override
		public String getNodeName() {
			return tag;
		}
	}
}
