/*
 * Accepts a non-null channel having a data point that holds the given group address and whose
 * input flag equals the requested one; a null channel is rejected.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;

public class ChannelGroupAddressPredicate implements Predicate<MappableChannel> {

	private GroupAddress groupAddress;
	private boolean isInput;

	public ChannelGroupAddressPredicate(GroupAddress groupAddress, boolean isInput) {
		this.groupAddress = groupAddress;
		this.isInput = isInput;
	}

	@Override
	public boolean apply(MappableChannel input) {
		if (input != null) {
			for (DataPoint datapoint : input.getDatapointList()) {
				// Both tests must hold on the same data point, so the address on an output point
				// does not satisfy an input search.
				if (datapoint.getAddressSet().contains(groupAddress) && datapoint.isInput() == isInput)
					return true;
			}
		}
		return false;
	}
}
