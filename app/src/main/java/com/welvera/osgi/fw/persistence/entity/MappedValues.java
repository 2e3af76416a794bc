package com.welvera.osgi.fw.persistence.entity;

import java.util.Map;

/**
 * Writes and reads the values of a {@link MappableEntity}'s map. The persistence may give back a
 * value as text or with its own type, so the readers accept both.
 */
public final class MappedValues {

	private MappedValues() {
	}

	public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	public static String toText(Object value) {
		return value == null ? null : value.toString();
	}

	public static Integer toInteger(Object value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.valueOf(value.toString().trim());
	}

	public static Long toLong(Object value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.valueOf(value.toString().trim());
	}

	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
