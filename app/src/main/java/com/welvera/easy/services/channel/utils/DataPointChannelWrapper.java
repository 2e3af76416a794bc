/*
 * Pairs a datapoint with the channel it belongs to, so internal group links can keep both
 * together; both values are stored as given.
 */
package com.welvera.easy.services.channel.utils;

import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;

public class DataPointChannelWrapper {
	private MappableChannel channel;
	private DataPoint datapoint;

	public DataPointChannelWrapper(DataPoint datapoint, MappableChannel channel) {
		this.channel = channel;
		this.datapoint = datapoint;
	}

	public DataPoint getDatapoint() {
		return datapoint;
	}

	public MappableChannel getChannel() {
		return channel;
	}
}
