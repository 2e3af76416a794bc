package com.welvera.easy.filtering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Base of the builders of filter maps: each criterion that was given goes into the map under its
 * filter name, and criteria left unset are left out so that they filter nothing.
 */
public abstract class AbstractFilterBuilder {

	/**
	 * @return a new filter map holding the criteria given so far
	 */
	public abstract Map<String, Object> build();

	/**
	 * Puts a copy of the collection under the key, unless it is null or empty.
	 * 
	 * @param filter
	 *            the filter map
	 * @param key
	 *            the filter name
	 * @param values
	 *            the accepted values
	 */
	protected void addCollectionToFilter(final Map<String, Object> filter, final String key,
			final Collection<?> values) {
		if (values != null && !values.isEmpty()) {
			filter.put(key, new ArrayList<Object>(values));
		}
	}

	/**
	 * Puts the value under the key, unless it is null.
	 * 
	 * @param filter
	 *            the filter map
	 * @param key
	 *            the filter name
	 * @param value
	 *            the accepted value
	 */
	protected void addElementToFilter(final Map<String, Object> filter, final String key, final Object value) {
		if (value != null) {
			filter.put(key, value);
		}
	}
}
