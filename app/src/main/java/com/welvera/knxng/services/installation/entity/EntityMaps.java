/*
 * Gives tolerant readers for property maps that may hold either typed values or their text,
 * returning null for a missing key, and writes dates as text through asString. The entity fromMap
 * methods call these readers once per field.
 */
package com.welvera.knxng.services.installation.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Reads back the values of the stored properties of the installation entities. Dates are stored as
 * their ISO 8601 text, lists as a child node per element named by the element's index.
 */
final class EntityMaps {

	private EntityMaps() {
	}

	static String getString(Map<String, Object> properties, String key) {
		Object value = properties.get(key);
		// Any non-null value becomes its text, so a stored number 42 reads back as "42".
		return value == null ? null : String.valueOf(value);
	}

	static Long getLong(Map<String, Object> properties, String key) {
		Object value = properties.get(key);
		// A number is narrowed by longValue, so 3.9 gives 3; text is trimmed first, so " 12 "
		// gives 12. Blank text gives null, and text that is not a whole number throws
		// NumberFormatException.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && !((String) value).trim().isEmpty()) {
			return Long.valueOf(((String) value).trim());
		}
		return null;
	}

	static Boolean getBoolean(Map<String, Object> properties, String key) {
		Object value = properties.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" reads as false;
			// values of other types give null.
			return Boolean.valueOf((String) value);
		}
		return null;
	}

	static DateTime getDateTime(Map<String, Object> properties, String key) {
		Object value = properties.get(key);
		if (value == null || String.valueOf(value).trim().isEmpty()) {
			return null;
		}
		// Malformed text makes DateTime.parse throw IllegalArgumentException, which
		// Installation.fromMap turns into a PersistenceException.
		return DateTime.parse(String.valueOf(value).trim());
	}

	static String asString(DateTime dateTime) {
		return dateTime == null ? null : dateTime.toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> getMap(Map<String, Object> properties, String key) {
		Object value = properties.get(key);
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	/**
	 * @return the element maps of a stored list, in the order of their index
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> getList(Map<String, Object> properties, String key) {
		Map<String, Object> elements = getMap(properties, key);
		if (elements == null) {
			return null;
		}
		List<String> indexes = new ArrayList<String>(elements.keySet());
		// Keys are compared as numbers, not as text, so "0", "2", "10" stay in that order instead
		// of "0", "10", "2"; a key that is not a number throws NumberFormatException.
		Collections.sort(indexes, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return Long.valueOf(first).compareTo(Long.valueOf(second));
			}
		});
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String index : indexes) {
			Object element = elements.get(index);
			// Elements that are not maps are skipped, so the list can be shorter than the key
			// count.
			if (element instanceof Map) {
				list.add((Map<String, Object>) element);
			}
		}
		return list;
	}
}
