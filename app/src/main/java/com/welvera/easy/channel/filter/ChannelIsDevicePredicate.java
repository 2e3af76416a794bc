/*
 * Accepts channels whose device flag equals the requested one, so passing false keeps exactly the
 * non-device channels.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

public class ChannelIsDevicePredicate<T extends MappableChannel> implements Predicate<T> {

	private boolean isDevice;

	public ChannelIsDevicePredicate(boolean isDevice) {
		this.isDevice = isDevice;
	}

	@Override
	public boolean apply(T input) {
		return isDevice == input.isDevice();
	}

}
