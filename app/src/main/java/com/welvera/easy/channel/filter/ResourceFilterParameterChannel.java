/*
 * Builds parameter filters from a key-to-value map: filter walks the entries, turns the
 * "channel.parameters.id" key into a ParameterIdPredicate and logs every other key, then passes
 * the list to the inherited filter of AbstractResourceFilter.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.Parameter;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a map of filter keys to values into parameter predicates and hands them to
 * AbstractResourceFilter.
 */
public class ResourceFilterParameterChannel extends AbstractResourceFilter<Parameter> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public Collection<Parameter> filter(Collection<Parameter> parameters, Map<String, Object> filter) {

		// A null filter map returns the input collection itself, unfiltered.
		if (filter == null) {
			return parameters;
		}

		List<Predicate<Parameter>> predicates = new ArrayList<Predicate<Parameter>>();
		for (Map.Entry<String, Object> entry : filter.entrySet()) {
			if ("channel.parameters.id".equals(entry.getKey())) {
				addParameterIdPredicate(predicates, entry.getValue());
			} else {
				logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterParameterChannel", entry.getKey());
			}
		}
		// An empty map, or one with only unknown keys, still reaches the inherited filter with an
		// empty predicate list.
		return super.filter(parameters, predicates);
	}

	@SuppressWarnings("unchecked")
	private void addParameterIdPredicate(List<Predicate<Parameter>> predicates, Object value) {
		// Only a List is accepted; a single Long, which ResourceFilterChannel wraps through toIds,
		// is logged and dropped here, and the list goes to the predicate uncopied.
		if (value instanceof List<?>) {
			predicates.add(new ParameterIdPredicate((List<Long>) value));
		} else {
			logger.info("the parameter id filter is not a List, this filter is ignored.");
		}
	}
}
