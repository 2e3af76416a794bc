/*
 * Guava predicate accepting a channel when any of its data points carries a group address whose
 * string form equals one of the given strings; apply walks the data points and stops at the first
 * one datapointHasGroupAddresses accepts.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.List;

public class ChannelAddressesPredicate<T extends MappableChannel> implements Predicate<T> {

	/** The addresses. */
	private Collection<String> addresses;

	public ChannelAddressesPredicate( Collection<String> addresses ) {
		super();
		this.addresses = addresses;
	}

	@Override
	public boolean apply(T input) {

		List<DataPoint> datapointList = input.getDatapointList();
		// A channel without data points can hold no addresses, so it is rejected.
		if (CollectionUtils.isNullOrEmpty(datapointList)) {
			return false;
		}

		for (DataPoint datapoint : datapointList) {
			if (datapointHasGroupAddresses(datapoint))
				return true;
		}

		return false;
	}

	private boolean datapointHasGroupAddresses(DataPoint datapoint) {
		for (GroupAddress datapointAddress : datapoint.getAddressSet()) {
			for (String ga : addresses) {
				// Matching is by toString, so the given strings must use the textual form
				// GroupAddress produces.
				if (ga.equals(datapointAddress.toString())) {
					return true;
				}
			}
		}
		return false;
	}

}
