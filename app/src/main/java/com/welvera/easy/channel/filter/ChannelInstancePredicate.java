package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

public class ChannelInstancePredicate<T extends MappableChannel> implements Predicate<T> {
	private Class<?> clazz;

	public ChannelInstancePredicate(Class<?> clazz) {
		this.clazz = clazz;
	}

	// Keeps only channels that are not instances of the given class
	@Override
	public boolean apply(T channel) {
		// isInstance also counts subclasses, so those are dropped too; a null channel is kept.
		if (clazz.isInstance(channel))
			return false;
		return true;
	}
}
