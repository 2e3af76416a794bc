package com.welvera.osgi.fw.services.caching;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.List;
import java.util.Map;

/**
 * Keeps copies of entities as they were before a batch of changes, so that the batch can be
 * cancelled. A cached item is the entity's properties with
 * {@link com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants#CACHING_ID} (its
 * node name) and
 * {@link com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants#CACHING_ITEM_TYPE}
 * (its configurable). The cache is stored, so it survives a restart.
 */
public interface CachingManager {

	/**
	 * Caches the entity, in place of a cached copy of the same type and id.
	 */
	void add(MappableEntity entity) throws PersistenceException;

	/**
	 * @return true when an entity of that id is cached
	 */
	boolean isAlreadyCached(String id);

	/**
	 * @param filter
	 *            property values the items must all have (keys are property names, such as the
	 *            names of the caching constants); null or empty for every item
	 * @return copies of the cached items that match the filter
	 */
	List<Map<String, Object>> get(Map<String, Object> filter);

	/**
	 * Removes the cached items that match the filter (see {@link #get(Map)}).
	 */
	void remove(Map<String, Object> filter);

	/**
	 * Removes every cached item.
	 */
	void clean();
}
