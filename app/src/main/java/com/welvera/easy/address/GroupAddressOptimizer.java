package com.welvera.easy.address;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;

import java.util.Set;

/**
 * Chooses the group addresses of new links so that a transmitter shares one address with every
 * receiver set it already addresses, and RF/TP links go through the coupler translations. It keeps
 * a cache of the addresses chosen for each receiver set.
 */
public interface GroupAddressOptimizer {

	/**
	 * Forgets every cached association between a receiver set and its address.
	 */
	void clearCache();

	/**
	 * Forgets the cached association that uses the given address (or, for an extended address, its
	 * translation).
	 * 
	 * @param address
	 *            the address no longer used
	 * @throws AddressingException
	 */
	void removeAddress(GroupAddress address) throws AddressingException;

	/**
	 * Gives the address a transmitter datapoint sends on towards the given receivers: an address
	 * already used for exactly these receivers, an address the datapoint already has or a new one.
	 * 
	 * @param transmitterChannel
	 *            the transmitter channel
	 * @param transmitterDatapoint
	 *            the transmitter datapoint
	 * @param linkedDatapointIds
	 *            the ids of the receiver datapoints
	 * @return the transmitter address, null for a null datapoint
	 * @throws AddressingException
	 *             when no address is free
	 */
	GroupAddress getTransmitterAddress(Channel transmitterChannel, DataPoint transmitterDatapoint,
			Set<Long> linkedDatapointIds) throws AddressingException;

	/**
	 * Gives the address a receiver datapoint listens to for the given transmitter address: the
	 * transmitter address itself on the same media, its translation across media.
	 * 
	 * @param transmitterDatapoint
	 *            the transmitter datapoint
	 * @param transmitterAddress
	 *            the address of the transmitter
	 * @param receiverChannel
	 *            the receiver channel
	 * @param receiverDatapoint
	 *            the receiver datapoint
	 * @param linkedReceiverDatapointIds
	 *            the ids of the receiver datapoints of the transmitter
	 * @return the receiver address
	 * @throws AddressingException
	 *             when no address is free
	 */
	GroupAddress getReceiverAddress(DataPoint transmitterDatapoint, GroupAddress transmitterAddress,
			Channel receiverChannel, DataPoint receiverDatapoint, Set<Long> linkedReceiverDatapointIds)
			throws AddressingException;

	/**
	 * Gives the address of the output datapoint that is already used for exactly the given input
	 * datapoints.
	 * 
	 * @param channel
	 *            the channel of the output datapoint
	 * @param outputDatapoint
	 *            the output datapoint
	 * @param inputDatapointIdsToMatch
	 *            the ids of the input datapoints
	 * @return the address, null when none is shared with exactly these datapoints
	 * @throws AddressingException
	 */
	GroupAddress getExistingOutputDatapointAddressForIds(Channel channel, DataPoint outputDatapoint,
			Set<Long> inputDatapointIdsToMatch) throws AddressingException;

	/**
	 * Gives the address whose receiver set changes when the datapoint is linked to the linked
	 * channel.
	 * 
	 * @param channel
	 *            the channel of the datapoint
	 * @param datapoint
	 *            the datapoint
	 * @param linkedChannel
	 *            the linked channel
	 * @param groupAddress
	 *            the current address of the datapoint
	 * @return the address to optimize, null when there is none
	 */
	GroupAddress getAddressToOptimize(Channel channel, DataPoint datapoint, Channel linkedChannel,
			GroupAddress groupAddress);
}
