package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.MappableChannel;

public class ChannelIsInputOrOutputOrDevicePredicate<T extends MappableChannel> implements Predicate<T> {

	private boolean isInputOrOutputOrDevice;

	public ChannelIsInputOrOutputOrDevicePredicate(boolean isInputOrOutputOrDevice) {
		this.isInputOrOutputOrDevice = isInputOrOutputOrDevice;
	}

	@Override
	public boolean apply(T input) {
		// Null flags count as false, so passing false keeps channels with none of the three set.
		return isInputOrOutputOrDevice == (Boolean.TRUE.equals(((Channel) input).isInput())// Input boolean can be null
		        ||
		        Boolean.TRUE.equals(((Channel) input).isOutput())// Output boolean can be null
		        || Boolean.TRUE.equals(((Channel) input).isDevice()));// Device boolean can be null
	}

}
