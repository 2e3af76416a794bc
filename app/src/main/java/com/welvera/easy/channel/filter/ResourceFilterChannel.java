/*
 * Builds channel filters from a key-to-value map. filter walks the map's entries, and
 * getPredicates switches on each key and calls one add method. That method checks the value's type
 * and either appends a predicate to the list or logs the entry and drops it. The finished list
 * goes to the inherited filter of AbstractResourceFilter. Each call builds its own predicate list,
 * so the only field the methods share is the logger; the three id keys go through toIds, while
 * every other key checks a single type.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a map of filter keys (those ChannelFilterBuilder and the channel DAO write) to values into
 * channel predicates and hands them to AbstractResourceFilter.
 */
public class ResourceFilterChannel<T extends MappableChannel> extends AbstractResourceFilter<T> {

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public Collection<T> filter(Collection<T> channels, Map<String, Object> filter) {

		// A null filter map returns the input collection itself, unfiltered.
		if (filter == null) {
			return channels;
		}

		// Unknown keys and values of the wrong type add no predicate; they are only logged.
		return super.filter(channels, getPredicates(filter));
	}

	/**
	 * Keeps the channels that pass every given predicate.
	 */
	@Override
	public Collection<T> filter(Collection<T> channels, List<Predicate<T>> predicates) {
		return super.filter(channels, predicates);
	}

	/**
	 * Yields at most one predicate per map entry, in the map's iteration order; an empty map
	 * yields an empty list, which filter still passes on to the inherited filter.
	 */
	private List<Predicate<T>> getPredicates(Map<String, Object> filter) {

		List<Predicate<T>> predicates = new ArrayList<Predicate<T>>();

		for (Map.Entry<String, Object> entry : filter.entrySet()) {

			Object value = entry.getValue();

			// Keys must match exactly and case-sensitively.
			switch (entry.getKey()) {
				// The three id keys share toIds, so each accepts one Long or a Collection of them;
				// an Integer such as 5 is neither, and is only logged.
				case "channel.id":
					addChannelIdPredicate(predicates, value);
					break;
				case "product.id":
					addProductIdPredicate(predicates, value);
					break;
				case "channel.parameters.id":
					addParameterIdPredicate(predicates, value);
					break;
				// This key takes the address as an Integer, not as an IndividualAddress object.
				case "channelProductIndividualAddressFilter":
					addProductIndividualAddressPredicate(predicates, value);
					break;
				case "Location":
					addLocationPredicate(predicates, value);
					break;
				// This key takes a List of reference strings, whereas channeltype below takes one
				// ChannelCatalogReference object; the two add different predicates.
				case "channelCatalogReference":
					addCatalogReferencePredicate(predicates, value);
					break;
				case "channeltype":
					addCatalogRefPredicate(predicates, value);
					break;
				case "channelInstance":
					addInstancePredicate(predicates, value);
					break;
				case "isDevice":
					addIsDevicePredicate(predicates, value);
					break;
				case "linkableChannel":
					addLinkablePredicate(predicates, value);
					break;
				case "Index":
					addIndexPredicate(predicates, value);
					break;
				case "isGenericChannel":
					addIsGenericPredicate(predicates, value);
					break;
				case "isInputOrOutputOrDevice":
					addIsInputOrOutputOrDevicePredicate(predicates, value);
					break;
				case "groupAddresses":
					addGroupAddressesPredicate(predicates, value);
					break;
				case "serialNumberGroupAddresse":
					addSerialNumberAddressesPredicate(predicates, value);
					break;
				case "datapoint.id":
					addDatapointIdPredicate(predicates, value);
					break;
				// Any other key reaches here, including a known key in other letter case such as
				// "location".
				default:
					logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterChannel", entry.getKey());
					break;
			}
		}

		return predicates;
	}

	/**
	 * A single Long is taken as a list of one id.
	 */
	@SuppressWarnings("unchecked")
	private List<Long> toIds(Object value) {
		if (value instanceof Long) {
			List<Long> ids = new ArrayList<Long>();
			ids.add((Long) value);
			return ids;
		}
		// A Collection is copied into a new list, so later changes to the caller's collection do
		// not reach the predicate; its elements are cast to Long and are not checked here.
		if (value instanceof Collection<?>) {
			return new ArrayList<Long>((Collection<Long>) value);
		}
		// Anything else, null included, gives null, which each caller takes as the signal to log
		// and skip the key.
		return null;
	}

	private void addChannelIdPredicate(List<Predicate<T>> predicates, Object value) {
		List<Long> ids = toIds(value);
		if (ids != null) {
			predicates.add(new ChannelIdPredicate<T>(ids));
		} else {
			logger.info("the channel id filter is not a list of ids, this filter is ignored.");
		}
	}

	private void addProductIdPredicate(List<Predicate<T>> predicates, Object value) {
		List<Long> ids = toIds(value);
		if (ids != null) {
			predicates.add(new ChannelProductIdPredicate<T>(ids));
		} else {
			logger.info("the product id filter is not a list of ids, this filter is ignored.");
		}
	}

	private void addParameterIdPredicate(List<Predicate<T>> predicates, Object value) {
		List<Long> ids = toIds(value);
		if (ids != null) {
			predicates.add(new ChannelParameterIdPredicate<T>(ids));
		} else {
			logger.info("the parameter id filter is not a list of ids, this filter is ignored.");
		}
	}

	private void addProductIndividualAddressPredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof Integer) {
			predicates.add(new ChannelProductIndividualAddressPredicate<T>((Integer) value));
		} else {
			logger.info("the individual address filter is not an Integer, this filter is ignored.");
		}
	}

	@SuppressWarnings("unchecked")
	private void addLocationPredicate(List<Predicate<T>> predicates, Object value) {
		// The caller's List itself, not a copy, is handed to the predicate, and its elements are
		// not checked to be strings.
		if (value instanceof List<?>) {
			predicates.add(new ChannelLocationPredicate<T>((List<String>) value));
		} else {
			logger.info("the location filter is not a List, this filter is ignored.");
		}
	}

	@SuppressWarnings("unchecked")
	private void addCatalogReferencePredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof List<?>) {
			predicates.add(new ChannelCatalogReferencePredicate<T>((List<String>) value));
		} else {
			logger.info("the catalog reference filter is not a List, this filter is ignored.");
		}
	}

	private void addCatalogRefPredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof ChannelCatalogReference) {
			predicates.add(new ChannelCatalogRefPredicate<T>((ChannelCatalogReference) value));
		} else {
			logger.info("the channel type filter is not a ChannelCatalogReference, this filter is ignored.");
		}
	}

	private void addInstancePredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof Class<?>) {
			predicates.add(new ChannelInstancePredicate<T>((Class<?>) value));
		} else {
			logger.info("the channel instance filter is not a Class, this filter is ignored.");
		}
	}

	private void addIsDevicePredicate(List<Predicate<T>> predicates, Object value) {
		// Both true and false add a predicate; only a non-Boolean value, null included, is
		// dropped.
		if (value instanceof Boolean) {
			predicates.add(new ChannelIsDevicePredicate<T>((Boolean) value));
		} else {
			logger.info("the isDevice filter is not a Boolean, this filter is ignored.");
		}
	}

	private void addLinkablePredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof Boolean) {
			predicates.add(new ChannelLinkablePredicate<T>((Boolean) value));
		} else {
			logger.info("the linkable filter is not a Boolean, this filter is ignored.");
		}
	}

	@SuppressWarnings("unchecked")
	private void addIndexPredicate(List<Predicate<T>> predicates, Object value) {
		// Unlike the id keys, a single Integer is not wrapped into a list here; it is logged and
		// dropped.
		if (value instanceof List<?>) {
			predicates.add(new ChannelIndexPredicate<T>((List<Integer>) value));
		} else {
			logger.info("the index filter is not a List, this filter is ignored.");
		}
	}

	/**
	 * Same Boolean rule as isDevice: false still adds a predicate.
	 */
	private void addIsGenericPredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof Boolean) {
			predicates.add(new ChannelIsGenericPredicate<T>((Boolean) value));
		} else {
			logger.info("the isGenericChannel filter is not a Boolean, this filter is ignored.");
		}
	}

	private void addIsInputOrOutputOrDevicePredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof Boolean) {
			predicates.add(new ChannelIsInputOrOutputOrDevicePredicate<T>((Boolean) value));
		} else {
			logger.info("the isInputOrOutputOrDevice filter is not a Boolean, this filter is ignored.");
		}
	}

	/**
	 * The addresses are compared by their text form, as ChannelAddressesPredicate does.
	 */
	private void addGroupAddressesPredicate(List<Predicate<T>> predicates, Object value) {
		if (value instanceof Collection<?>) {
			// Example: a collection holding a GroupAddress, the String "x" and an Integer 7 gives
			// two entries, the address's toString() and "x"; the Integer is skipped without a log.
			List<String> addresses = new ArrayList<String>();
			for (Object address : (Collection<?>) value) {
				if (address instanceof GroupAddress) {
					addresses.add(address.toString());
				} else if (address instanceof String) {
					addresses.add((String) address);
				}
			}
			// A predicate is added even when no element qualified, e.g. an empty collection gives
			// an empty address list.
			predicates.add(new ChannelAddressesPredicate<T>(addresses));
		} else {
			logger.info("the group addresses filter is not a Collection, this filter is ignored.");
		}
	}

	private void addSerialNumberAddressesPredicate(List<Predicate<T>> predicates, Object value) {
		// Only a SerialNumber object is accepted; its text form is not converted here, as
		// getProductSerialNumber does on the channel.
		if (value instanceof SerialNumber) {
			predicates.add(new ChannelSerialNumberAddressesPredicate<T>((SerialNumber) value));
		} else {
			logger.info("the serial number filter is not a SerialNumber, this filter is ignored.");
		}
	}

	private void addDatapointIdPredicate(List<Predicate<T>> predicates, Object value) {
		// Takes one Long only; a Collection of ids, which the other id keys accept, is logged and
		// dropped.
		if (value instanceof Long) {
			predicates.add(new ChannelDatapointIdPredicate<T>((Long) value));
		} else {
			logger.info("the datapoint id filter is not a Long, this filter is ignored.");
		}
	}
}
