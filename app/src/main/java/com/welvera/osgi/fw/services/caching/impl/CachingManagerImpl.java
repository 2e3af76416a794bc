/*
 * Keeps every cached item in an insertion-ordered map in memory, keyed by stored node name, and
 * mirrors each change to the persistence service under one configurable. activate() reloads the
 * map from storage, and add() writes an item and then keeps the form read back. remove() and
 * clean() delete from storage before dropping items from memory, so a failed delete leaves memory
 * and storage alike. Each public method is synchronized on the instance, which guards the map.
 */
package com.welvera.osgi.fw.services.caching.impl;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.caching.CachingManager;
import com.welvera.osgi.fw.services.caching.EntityIdList;
import com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CachingManager} that keeps the cached items in memory and stores them through the
 * {@link PersistenceService}, in the configurable {@value #CACHE_CONFIGURABLE}, one node per item
 * named "&lt;type&gt;_&lt;id&gt;", so that the cache survives a restart.
 */
@Component(immediate = true)
@Service(CachingManager.class)
public class CachingManagerImpl implements CachingManager {

	/** The configurable the cached items are stored in. */
	static final String CACHE_CONFIGURABLE = "CachedEntities";

	/**
	 * Keys added to every item; they are put after the entity's own properties, so they win over
	 * entity properties of the same names.
	 */
	private static final String ID = CachingFilteringConstants.CACHING_ID.name();

	private static final String TYPE = CachingFilteringConstants.CACHING_ITEM_TYPE.name();

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private PersistenceService persistenceService;

	/** The cached items, by stored node name. */
	private final Map<String, Map<String, Object>> items = new LinkedHashMap<String, Map<String, Object>>();

	/**
	 * Replaces the map with what storage holds, keyed as the persistence service returns its
	 * entities, which add() also uses as node names.
	 */
	@Activate
	protected synchronized void activate() {
		items.clear();
		items.putAll(persistenceService.getAllEntities(CACHE_CONFIGURABLE));
		logger.debug("{} cached items loaded", items.size());
	}

	@Override
	public synchronized void add(MappableEntity entity) throws PersistenceException {
		if (entity == null) {
			throw new PersistenceException("no entity to cache");
		}
		Map<String, Object> item = new HashMap<String, Object>();
		Map<String, Object> properties = entity.toMap();
		if (properties != null) {
			item.putAll(properties);
		}
		item.put(ID, entity.getNodeName());
		item.put(TYPE, entity.getConfigurable());
		// The node name joins type and id, so an entity of configurable Scene with node name 12 is
		// stored as Scene_12, and caching it again overwrites that node.
		CachedItem cachedItem = new CachedItem(entity.getConfigurable() + "_" + entity.getNodeName(), item);
		persistenceService.addOrUpdateEntity(cachedItem);
		// the item is kept in its stored form, the one it has after a restart
		Map<String, Object> stored = persistenceService.getEntity(CACHE_CONFIGURABLE, cachedItem.getNodeName()).get(
				cachedItem.getNodeName());
		items.put(cachedItem.getNodeName(), stored == null ? item : stored);
	}

	@Override
	public synchronized boolean isAlreadyCached(String id) {
		if (id == null) {
			return false;
		}
		for (Map<String, Object> item : items.values()) {
			// The id-list item has the id list's node name as its id, so it is skipped and only
			// entity items count.
			if (id.equals(item.get(ID)) && !EntityIdList.NODE_NAME.equals(item.get(ID))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized List<Map<String, Object>> get(Map<String, Object> filter) {
		List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items.values()) {
			if (matches(item, filter)) {
				// Each match is a shallow copy: callers can change its keys without touching the
				// cache, but nested values such as an id list's child map are shared.
				matching.add(new HashMap<String, Object>(item));
			}
		}
		return matching;
	}

	@Override
	public synchronized void remove(Map<String, Object> filter) {
		Iterator<Map.Entry<String, Map<String, Object>>> iterator = items.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, Object>> entry = iterator.next();
			if (matches(entry.getValue(), filter)) {
				try {
					// Storage is deleted first; if that fails, the item stays in memory, the error
					// is logged and the loop goes on with the other items.
					persistenceService.deleteEntity(CACHE_CONFIGURABLE, entry.getKey());
					iterator.remove();
				} catch (PersistenceException e) {
					logger.error("cannot remove cached item {}", entry.getKey(), e);
				}
			}
		}
	}

	@Override
	public synchronized void clean() {
		try {
			// The map is cleared only after the whole configurable is deleted, so a failure keeps
			// both.
			persistenceService.deleteConfigurable(CACHE_CONFIGURABLE);
			items.clear();
		} catch (PersistenceException e) {
			logger.error("cannot clean the cache", e);
		}
	}

	private static boolean matches(Map<String, Object> item, Map<String, Object> filter) {
		// A null or empty filter matches every item, and a criterion with a null value matches
		// items where the key is missing or null; for example the filter {CACHING_ITEM_TYPE:
		// Scene} keeps only the items whose type equals Scene.
		if (filter == null) {
			return true;
		}
		for (Map.Entry<String, Object> criterion : filter.entrySet()) {
			Object value = item.get(criterion.getKey());
			if (value == null ? criterion.getValue() != null : !value.equals(criterion.getValue())) {
				return false;
			}
		}
		return true;
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService persistenceService) {
		// Clears the field only for the instance being unbound, so an unbind arriving after a new
		// service was bound keeps the new one.
		if (this.persistenceService == persistenceService) {
			this.persistenceService = null;
		}
	}

	/**
	 * A cached item as a stored entity.
	 */
	private static final class CachedItem implements MappableEntity {

		private final String nodeName;

		private final Map<String, Object> properties;

		CachedItem(String nodeName, Map<String, Object> properties) {
			this.nodeName = nodeName;
			this.properties = properties;
		}

		@Override
		public Map<String, Object> toMap() {
			// Returns the live map rather than a copy; fromMap() replaces its contents in place.
			return properties;
		}

		@Override
		public void fromMap(Map<String, Object> map) {
			properties.clear();
			properties.putAll(map);
		}

		@Override
		public String getConfigurable() {
			return CACHE_CONFIGURABLE;
		}

		@Override
		public String getNodeName() {
			return nodeName;
		}
	}
}
