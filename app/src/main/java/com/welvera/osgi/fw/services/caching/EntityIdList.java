package com.welvera.osgi.fw.services.caching;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The ids of the entities of one configurable that existed when the caching started; cached with
 * the entities, it tells which entities were created since.
 *
 * @param <T>
 *            the entity type
 */
public class EntityIdList<T extends MappableEntity> implements MappableEntity {

	/** The node name of every id list; the cached item of an id list has it as caching id. */
	public static final String NODE_NAME = "EntityIdList";

	static final String IDS = "ids";

	private final String configurable;

	private final List<String> entityIdList = new ArrayList<String>();

	/**
	 * @param configurable
	 *            the configurable of the listed entities
	 */
	public EntityIdList(String configurable) {
		this.configurable = configurable;
	}

	/**
	 * @return the list of ids, to which ids are added
	 */
	public List<String> getEntityIdList() {
		return entityIdList;
	}

	@Override
	public Map<String, Object> toMap() {
		// the ids are stored as a child node whose properties are the positions in the list
		Map<String, Object> ids = new HashMap<String, Object>();
		for (int i = 0; i < entityIdList.size(); i++) {
			ids.put(String.valueOf(i), entityIdList.get(i));
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(IDS, ids);
		return map;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		entityIdList.clear();
		entityIdList.addAll(readIds(properties));
	}

	/**
	 * @return the ids held by the properties of a stored id list, in their order
	 */
	static List<String> readIds(Map<String, Object> properties) throws PersistenceException {
		List<String> ids = new ArrayList<String>();
		Object stored = properties == null ? null : properties.get(IDS);
		if (stored == null) {
			return ids;
		}
		if (!(stored instanceof Map)) {
			throw new PersistenceException("the ids of an entity id list are not a map");
		}
		TreeMap<Integer, String> sorted = new TreeMap<Integer, String>();
		try {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) stored).entrySet()) {
				sorted.put(Integer.valueOf(String.valueOf(entry.getKey())), String.valueOf(entry.getValue()));
			}
		} catch (NumberFormatException e) {
			throw new PersistenceException("invalid position in an entity id list", e);
		}
		ids.addAll(sorted.values());
		return ids;
	}

	@Override
	public String getConfigurable() {
		return configurable;
	}

	@Override
	public String getNodeName() {
		return NODE_NAME;
	}
}
