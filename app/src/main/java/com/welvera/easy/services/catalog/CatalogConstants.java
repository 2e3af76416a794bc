package com.welvera.easy.services.catalog;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Constants of the catalog: the object index that holds the configuration of a SEC product, for
 * each mask version (system) that the catalog products use.
 */
public final class CatalogConstants {

	/**
	 * Configuration object index by mask version. TP system 1 keeps its configuration in object 3;
	 * the TP system 7 and system B masks and the RF mask keep it in object 4.
	 */
	private static final Map<Integer, Integer> CONFIGURATION_OBJECT_INDEX_BY_MASK_VERSION;

	static {
		Map<Integer, Integer> indexes = new LinkedHashMap<Integer, Integer>();
		indexes.put(0x0010, 3);
		indexes.put(0x0705, 4);
		indexes.put(0x07B0, 4);
		indexes.put(0x2311, 4);
		CONFIGURATION_OBJECT_INDEX_BY_MASK_VERSION = Collections.unmodifiableMap(indexes);
	}

	private CatalogConstants() {
	}

	/**
	 * Gives the configuration object index of a mask version.
	 *
	 * @param maskVersion the mask version, as its 2 bytes (big endian)
	 * @return the configuration object index, null for a null or unknown mask version
	 */
	public static Integer getConfigurationObjectIndexForMaskVersion(byte[] maskVersion) {
		if (maskVersion == null || maskVersion.length == 0) {
			return null;
		}
		int mask = 0;
		for (byte b : maskVersion) {
			mask = (mask << 8) | (b & 0xFF);
		}
		return CONFIGURATION_OBJECT_INDEX_BY_MASK_VERSION.get(mask);
	}

	/**
	 * Gives every configuration object index, each once, in ascending order.
	 *
	 * @return the configuration object indexes
	 */
	public static Collection<Integer> getAllConfigurationObjectIndex() {
		return Collections.unmodifiableSet(new TreeSet<Integer>(CONFIGURATION_OBJECT_INDEX_BY_MASK_VERSION.values()));
	}
}
