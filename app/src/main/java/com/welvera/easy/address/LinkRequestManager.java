package com.welvera.easy.address;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;

/**
 * The parameter order differs between add (channel, datapoint, address) and remove (address,
 * channel, datapoint), so check the order when switching calls.
 */
public interface LinkRequestManager {

	/**
	 * Links a datapoint to a group address.
	 * 
	 * @param channel
	 * @param datapoint
	 * @param groupAddress
	 * @throws AddressingException
	 */
	void addAddressToDatapoint(final Channel channel, final DataPoint datapoint, final GroupAddress groupAddress)
			throws AddressingException;

	/**
	 * Removes the link between the datapoint and the group address
	 * 
	 * @param groupAddress
	 * @param channel
	 * @param datapoint
	 * @throws AddressingException
	 */
	void removeAddressFromDatapoint(final GroupAddress groupAddress, final Channel channel,
			final DataPoint datapoint) throws AddressingException;
}
