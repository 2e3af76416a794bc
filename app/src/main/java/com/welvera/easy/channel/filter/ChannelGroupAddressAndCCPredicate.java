/*
 * Accepts a channel when one of its data points holds any of the given group addresses, has the
 * requested input direction and shares at least one connection code with the given collection, the
 * last test being delegated to checkCC.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;

import java.util.Collection;
import java.util.List;

public class ChannelGroupAddressAndCCPredicate implements Predicate<MappableChannel> {

	private List<GroupAddress> groupAddresses;
	private boolean isInput;
	private Collection<ConnectionCode> connectionCodes;

	public ChannelGroupAddressAndCCPredicate(List<GroupAddress> groupAddresses, boolean isInput, Collection<ConnectionCode> connectionCodes) {
		this.groupAddresses = groupAddresses;
		this.isInput = isInput;
		this.connectionCodes = connectionCodes;
	}

	@Override
	public boolean apply(MappableChannel input) {
		for (DataPoint datapoint : input.getDatapointList()) {
			// This loop has no braces; its single if returns on the first data point and address
			// pair passing all three tests.
			for (GroupAddress groupAddress : groupAddresses)
				if (datapoint.getAddressSet().contains(groupAddress) && datapoint.isInput() == isInput && checkCC(connectionCodes, datapoint.getConnectionCodes()))
					return true;
		}
		return false;
	}

	private boolean checkCC(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
		// Returns on the first code found in both collections, e.g. given {A, B} against a point's
		// {C, B} it matches at B; an empty given collection yields false.
		for (ConnectionCode code : inputCodes) {
			for (ConnectionCode codeToCompare : outputsCodes) {
				if (code.equals(codeToCompare))
					return true;
			}
		}
		return false;
	}
}
