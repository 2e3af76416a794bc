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
	 * Gives the keys of a map that are mapped to the given value, in the map's iteration order.
	 * For a translation table (RF address to TP address) this gives every address translated to
	 * the given one.
	 *
	 * @return a new collection, empty when the map is null or nothing is mapped to the value
	 */
	public static <V> Collection<V> getMappings(Map<? extends V, ? extends V> map, V value) {
		Collection<V> mappings = new ArrayList<V>();
		if (map != null) {
			for (Map.Entry<? extends V, ? extends V> entry : map.entrySet()) {
				if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
					mappings.add(entry.getKey());
				}
			}
		}
		return mappings;
	}
}
