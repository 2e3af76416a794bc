/*
 * Collects, for one TP/RF transmitter pair, the datapoints that use it, split into inputs and
 * outputs. Each added datapoint is wrapped with its channel and placed by its input flag; anything
 * not flagged as input goes to the outputs. A link carries linking information only when both
 * sides are non-empty.
 */
package com.welvera.easy.services.channel.utils;

import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;

import java.util.HashSet;
import java.util.Set;

/**
 * Group address internal link: the input and output datapoints sharing the same
 * transmitter addresses.
 */
public class InternalGroupLink {
	
	private TransmitterGroupAddresses transmitterAddresses; 
	
	private Set<DataPointChannelWrapper> inputsDatapoints = new HashSet<DataPointChannelWrapper>();
	private Set<DataPointChannelWrapper> outputsDatapoints = new HashSet<DataPointChannelWrapper>();
	
	public InternalGroupLink(TransmitterGroupAddresses groupAddresses) {
		this.transmitterAddresses = groupAddresses;
	}
	
	/**
	 * Each call makes a new wrapper, and the wrapper keeps Object identity equality, so adding the
	 * same datapoint twice stores two entries.
	 */
	public void addDatapoint(DataPoint datapoint, MappableChannel channel) {
		DataPointChannelWrapper dp = new DataPointChannelWrapper(datapoint, channel);
		if (datapoint.isInput()) {
			inputsDatapoints.add(dp);
		} else {
			outputsDatapoints.add(dp);
		}
	}
	public boolean hasLinkInformations() {
		return !inputsDatapoints.isEmpty() && !outputsDatapoints.isEmpty();
	}
	public Set<DataPointChannelWrapper> getInputsDatapoints() {
		return inputsDatapoints;
	}
	public Set<DataPointChannelWrapper> getOutputsDatapoints() {
		return outputsDatapoints;
	}

	public TransmitterGroupAddresses getTransmitterAddresses() {
		return transmitterAddresses;
	}
}
