package com.welvera.osgi.fw.utils.filtering;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base of the resource filters: a subclass turns a filter map (property name to wanted value)
 * into predicates, and the resources that pass all of them are kept.
 *
 * @param <T>
 *            the filtered resource type
 */
public abstract class AbstractResourceFilter<T> {

	/**
	 * @return the resources that match the filter map
	 */
	public abstract Collection<T> filter(Collection<T> resources, Map<String, Object> filter);

	/**
	 * @return a new list of the resources that pass every predicate, in their order; all of them
	 *         when there is no predicate, an empty list for a null collection
	 */
	protected Collection<T> filter(Collection<T> resources, List<Predicate<T>> predicates) {
		if (resources == null) {
			return new ArrayList<T>();
		}
		if (predicates == null || predicates.isEmpty()) {
			return new ArrayList<T>(resources);
		}
		return new ArrayList<T>(Collections2.filter(resources, Predicates.and(predicates)));
	}
}
