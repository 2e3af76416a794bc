/*
 * Accepts a channel owning a data point with the given id, scanning its data points until the
 * first match; channels without data points are rejected.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.List;

public class ChannelDatapointIdPredicate<T extends MappableChannel> implements Predicate<T> {
	
	private Long datapointId;

	public ChannelDatapointIdPredicate(Long datapointId) {
		this.datapointId = datapointId;
	}


	@Override
	public boolean apply(T input) {
		List<DataPoint> datapointList = input.getDatapointList();
		if (CollectionUtils.isNullOrEmpty(datapointList)) {
			return false;
		}

		for (DataPoint datapoint : datapointList) {
			// Long.equals compares values, unlike == on boxed ids.
			if (datapointId.equals(datapoint.getId()))
				return true;
		}

		return false;
	}

}
