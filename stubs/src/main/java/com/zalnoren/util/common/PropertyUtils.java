/*
 * Stand-in for the platform's property helper (com.zalnoren.util.common.PropertyUtils), written
 * from its callers in this program.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Typed reads of the framework properties (which fall back on the system properties).
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * @return the property's value, or {@code null} when it is not set
	 */
	public static String getProperty(BundleContext bc, String key) {
		String value = bc != null ? bc.getProperty(key) : null;
		return value != null ? value : System.getProperty(key);
	}

	/**
	 * @return the property's value, or {@code defaultValue} when it is not set
	 */
	public static String getProperty(BundleContext bc, String key, String defaultValue) {
		String value = getProperty(bc, key);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return true only when the property is set to "true" (in any case)
	 */
	public static boolean getBoolean(BundleContext bc, String key) {
		return Boolean.valueOf(getProperty(bc, key)).booleanValue();
	}

	/**
	 * @return the property's value as a long, or {@code defaultValue} when it is not set or is not
	 *         a number
	 */
	public static long getLong(BundleContext bc, String key, long defaultValue) {
		String value = getProperty(bc, key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
