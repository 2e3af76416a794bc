/*
 * Accepts a channel when one of its data points holds an extended group address tied to the given
 * serial number; apply rejects channels without data points, then asks
 * datapointHasSerialNumberGroupAddresses about each point until one matches.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.List;

public class ChannelSerialNumberAddressesPredicate<T extends MappableChannel> implements Predicate<T> {

	private SerialNumber serialNumber;

	public ChannelSerialNumberAddressesPredicate(SerialNumber serialNumber) {
		super();
		this.serialNumber = serialNumber;
	}

	@Override
	public boolean apply(T input) {

		List<DataPoint> datapointList = input.getDatapointList();
		if (CollectionUtils.isNullOrEmpty(datapointList)) {
			return false;
		}

		for (DataPoint datapoint : datapointList) {
			if (datapointHasSerialNumberGroupAddresses(datapoint))
				return true;
		}

		return false;
	}

	private boolean datapointHasSerialNumberGroupAddresses(DataPoint datapoint) {
		for (GroupAddress datapointAddress : datapoint.getAddressSet()) {
			// Plain group addresses carry no serial number, so only ExtendedGroupAddress instances
			// are checked; the && keeps the cast from running on any other type.
			if (datapointAddress instanceof ExtendedGroupAddress && ((ExtendedGroupAddress) datapointAddress).getSerialNumber().equals(serialNumber)) {
				return true;
			}
		}
		return false;
	}
}
