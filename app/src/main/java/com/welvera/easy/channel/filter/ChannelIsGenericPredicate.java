/*
 * Accepts channels whose generic flag equals the requested one; the input is cast to Channel, so
 * it must be a Channel, not only a MappableChannel.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.MappableChannel;

public class ChannelIsGenericPredicate<T extends MappableChannel> implements Predicate<T> {

	private boolean isGeneric;

	public ChannelIsGenericPredicate(boolean isGeneric) {
		this.isGeneric = isGeneric;
	}

	@Override
	public boolean apply(T input) {
		return isGeneric == ((Channel) input).isGenericChannel();
	}

}
