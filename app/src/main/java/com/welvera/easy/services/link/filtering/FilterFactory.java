package com.welvera.easy.services.link.filtering;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the filter maps (filter name to value) that ResourceFilterLink, ResourceFilterGroupLink
 * and the link DAO read.
 */
public final class FilterFactory {

	private FilterFactory() {
	}

	/**
	 * @param filterName the name of the filter, e.g. a LinkConstants value or "channel.id"
	 * @param filterValue the value to filter with
	 * @return a new modifiable map holding this one filter
	 */
	public static Map<String, Object> getFilter(String filterName, Object filterValue) {
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put(filterName, filterValue);
		return filter;
	}
}
