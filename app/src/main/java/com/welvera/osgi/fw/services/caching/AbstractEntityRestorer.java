package com.welvera.osgi.fw.services.caching;

import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the restorers: reads the cached items of a configurable from the {@link CachingManager}
 * and hands them to the subclass to put the entities back.
 */
@Component
public abstract class AbstractEntityRestorer implements EntityRestorer {

	private final Logger restorerLogger = LoggerFactory.getLogger(AbstractEntityRestorer.class);

	@Reference
	protected CachingManager cachingManager;

	/**
	 * Puts the entities of the configurable back as cached: a cached entity that still exists is
	 * updated, one that no longer exists is created again, and an entity that did not exist when
	 * the caching started (not in the cached id list) is deleted.
	 */
	protected void restoreEntities(String configurable) {
		List<Map<String, Object>> snapshots = new ArrayList<Map<String, Object>>();
		Set<String> idsBeforeCaching = readCache(configurable, snapshots);

		Set<String> existingIds = new HashSet<String>(getEntityCurrentlyExistingIds());
		for (Map<String, Object> snapshot : snapshots) {
			String id = (String) snapshot.get(CachingFilteringConstants.CACHING_ID.name());
			if (existingIds.contains(id)) {
				updateEntity(snapshot);
			} else {
				createEntity(snapshot);
			}
		}
		if (idsBeforeCaching != null) {
			for (String id : existingIds) {
				if (!idsBeforeCaching.contains(id)) {
					deleteEntity(id);
				}
			}
		}
	}

	/**
	 * Puts back the cached state of the cached entities of the configurable, through
	 * {@link #updateEntity(Map)} only.
	 */
	protected void restoreUpdatedEntities(String configurable) {
		List<Map<String, Object>> snapshots = new ArrayList<Map<String, Object>>();
		readCache(configurable, snapshots);
		for (Map<String, Object> snapshot : snapshots) {
			updateEntity(snapshot);
		}
	}

	/**
	 * Fills the list with the cached entities of the configurable.
	 *
	 * @return the ids of the cached id list, or null when no id list is cached
	 */
	private Set<String> readCache(String configurable, List<Map<String, Object>> snapshots) {
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.name(), configurable);
		Set<String> ids = null;
		for (Map<String, Object> item : cachingManager.get(filter)) {
			if (EntityIdList.NODE_NAME.equals(item.get(CachingFilteringConstants.CACHING_ID.name()))) {
				try {
					ids = new HashSet<String>(EntityIdList.readIds(item));
				} catch (PersistenceException e) {
					restorerLogger.error("the cached id list of {} cannot be read", configurable, e);
				}
			} else {
				snapshots.add(item);
			}
		}
		return ids;
	}

	/**
	 * Puts an existing entity back in its cached state.
	 */
	protected abstract void updateEntity(Map<String, Object> entityCached);

	/**
	 * Creates again an entity that was removed since it was cached.
	 */
	protected abstract void createEntity(Map<String, Object> entityCached);

	/**
	 * @return the ids of the entities of the type that exist now
	 */
	protected abstract List<String> getEntityCurrentlyExistingIds();

	/**
	 * Deletes an entity created since the caching started.
	 */
	protected abstract void deleteEntity(String entityId);

	protected void bindCachingManager(CachingManager cachingManager) {
		this.cachingManager = cachingManager;
	}

	protected void unbindCachingManager(CachingManager cachingManager) {
		if (this.cachingManager == cachingManager) {
			this.cachingManager = null;
		}
	}
}
