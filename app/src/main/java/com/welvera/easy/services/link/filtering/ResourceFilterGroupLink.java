/*
 * Turns a map of filter names to values into group-link predicates and passes them to the
 * inherited resource filter. getPredicates picks one builder per entry by its key. Each builder
 * checks the value's runtime type before adding a predicate, and it logs and skips values of the
 * wrong type. Unrecognized keys are logged and skipped as well, so a map holding only unknown keys
 * yields an empty predicate list. A null map returns the input collection untouched.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.LinkConstants;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterGroupLink extends AbstractResourceFilter<GroupLink> {
	/**
	 * This message is shared by the builders for link id, datapoint id, channel id and group-link
	 * id whenever their value has the wrong type.
	 */
	private static final String THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE = "the filter is not a list of long, this filter is ignored.";
	private static final String THE_FILTER_IS_NOT_A_LONG_LOG_MESSAGE = "the filter is not a Long, this filter is ignored.";
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public Collection<GroupLink> filter(Collection<GroupLink> groupLinks,
			Map<String, Object> filter) {
		// With no map, no predicates are built and the same collection instance is returned.
		if (filter == null) {
			return groupLinks;
		}
		List<Predicate<GroupLink>> predicates = getPredicates(filter);
		return super.filter(groupLinks, predicates);
	}

	private List<Predicate<GroupLink>> getPredicates(
			Map<String, Object> filter) {
		List<Predicate<GroupLink>> predicates = new ArrayList<Predicate<GroupLink>>();
		// Each entry yields at most one predicate. Its key is tested against the chain in order,
		// and its value goes unchecked to the matching builder. For example, {"channel.id": [4L,
		// 7L]} adds one GroupLinkChannelIdPredicate.
		for (Map.Entry<String, Object> entry : filter.entrySet()) {
			Object filterValue = entry.getValue();
			String filterName = entry.getKey();
			if (LinkConstants.GROUP_LINK_ID.getValue().equals(filterName)) {
				addGroupLinkIdPredicate(predicates,filterValue);
			} else if ("channel.id".equals(filterName)) {
				addGroupLinkChannelIdPredicate(predicates,filterValue);
			} else if ("datapoint.id".equals(entry.getKey())) {
				addGroupLinkDatapointIdPredicate(predicates,filterValue);
			} else if (LinkConstants.LINK_GROUP_ADDRESS_NAME.getValue().equals(entry.getKey())) {
			    addLinkGroupAddressPredicate(predicates,filterValue);

			} else if (LinkConstants.LINK_ID.getValue().equals(filterName)) {
				addGroupLinkLinkIDPredicate(predicates,filterValue);
			} else if (LinkConstants.TRANSMITTER_ID.getValue().equals(filterName)) {
				addGroupLinkTransmitterIdPredicate(predicates,filterValue);
			} else {
			    logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterGroupLink", filterName);
			}
		}
		return predicates;
	}


	/**
	 * Needs a Long. A transmitter matches only through the group link's input channel ids.
	 */
	private void addGroupLinkTransmitterIdPredicate(List<Predicate<GroupLink>> predicates,
			Object filterValue) {
		if (filterValue instanceof Long) {
			predicates.add(new GroupLinkTransmitterIdPredicate((Long) filterValue));
		} else {
			logger.error(THE_FILTER_IS_NOT_A_LONG_LOG_MESSAGE);
		}
	}

	private void addGroupLinkLinkIDPredicate(List<Predicate<GroupLink>> predicates,
			Object filterValue) {
		if (filterValue instanceof Long) {
			predicates.add(new GroupLinkLinkIdPredicate((Long) filterValue));
		} else {
			logger.error(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
		}
	}

	/**
	 * Needs the group address as a String, which is later compared with each link address's
	 * toString().
	 */
	private void addLinkGroupAddressPredicate(
			List<Predicate<GroupLink>> predicates, Object filterValue) {
		if (filterValue instanceof String) {
			predicates.add(new GroupLinkGroupAddressPredicate((String) filterValue));
		} else {
			logger.info("the filter is not a String, this filter is ignored.");
		}
	}

	private void addGroupLinkDatapointIdPredicate(
			List<Predicate<GroupLink>> predicates, Object filterValue) {
		// Needs a single Long, so an Integer value such as 5 fails the instanceof test and the
		// filter is skipped.
		if (filterValue instanceof Long) {
			predicates.add(new GroupLinkDatapointIdPredicate((Long) filterValue));
		} else {
			logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
		}
	}

	private void addGroupLinkChannelIdPredicate(
			List<Predicate<GroupLink>> predicates, Object filterValue) {
		// Accepts any List. Generics are erased, so the cast succeeds whatever the list's elements
		// are.
		if (filterValue instanceof List) {
			@SuppressWarnings("unchecked")
			List<Long> ids = (List<Long>) filterValue;
			predicates.add(new GroupLinkChannelIdPredicate(ids));
		} else {
			logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
		}
	}

	private void addGroupLinkIdPredicate(List<Predicate<GroupLink>> predicates,
			Object filterValue) {
		// Same List rule as for channel ids. GroupLinkIdPredicate copies the ids, so the caller
		// may reuse its list.
		if (filterValue instanceof List) {
			@SuppressWarnings("unchecked")
			List<Long> ids = (List<Long>) filterValue;
			predicates.add(new GroupLinkIdPredicate(ids));
		} else {
			logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
		}
	}
}
