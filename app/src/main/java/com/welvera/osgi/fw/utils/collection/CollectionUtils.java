package com.welvera.osgi.fw.utils.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Null-safe helpers on collections and maps.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return true when the collection is null or holds no element
	 */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * @return true when the map is null or holds no entry
	 */
	public static boolean isMapNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * Gives the keys of a map that are mapped to the given value and the value that the given one
	 * is mapped to as a key, in the map's iteration order. For a translation table (RF address to
	 * TP address) this gives the RF addresses translated to a TP address, and the TP address an RF
	 * address is translated to.
	 *
	 * @return a new collection, empty when the map is null or the value is in no entry
	 */
	public static <V> Collection<V> getMappings(Map<? extends V, ? extends V> map, V value) {
		Collection<V> mappings = new ArrayList<V>();
		if (map != null) {
			for (Map.Entry<? extends V, ? extends V> entry : map.entrySet()) {
				if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
					mappings.add(entry.getKey());
				} else if (value == null ? entry.getKey() == null : value.equals(entry.getKey())) {
					mappings.add(entry.getValue());
				}
			}
		}
		return mappings;
	}
}
