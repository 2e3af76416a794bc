package com.welvera.osgi.fw.utils.scr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the values of component properties, which come as a single value, an array or a
 * collection depending on how they were declared.
 */
public final class PropertiesUtils {

	private PropertiesUtils() {
	}

	/**
	 * @return the property as a string: the value itself, or the first element of an array or
	 *         collection; the default value when the property is null or empty
	 */
	public static String toString(Object propValue, String defaultValue) {
		Object value = propValue;
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			value = array.length > 0 ? array[0] : null;
		} else if (value instanceof Collection) {
			Collection<?> collection = (Collection<?>) value;
			value = collection.isEmpty() ? null : collection.iterator().next();
		}
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * @return the property as an array of strings: each element of an array or collection, or
	 *         the single value; an empty array when the property is null. Null elements are
	 *         left out.
	 */
	public static String[] toStringArray(Object propValue) {
		List<String> values = new ArrayList<String>();
		if (propValue instanceof Object[]) {
			for (Object element : (Object[]) propValue) {
				if (element != null) {
					values.add(element.toString());
				}
			}
		} else if (propValue instanceof Collection) {
			for (Object element : (Collection<?>) propValue) {
				if (element != null) {
					values.add(element.toString());
				}
			}
		} else if (propValue != null) {
			values.add(propValue.toString());
		}
		return values.toArray(new String[values.size()]);
	}
}
