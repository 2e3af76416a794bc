/*
 * Accepts a channel whose id is contained in the given collection, using that collection's own
 * contains and so its equality rules.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

import java.util.Collection;

public class ChannelIdPredicate<T extends MappableChannel> implements Predicate<T> {

	private Collection<Long> ids;

	public ChannelIdPredicate(Collection<Long> ids) {
		super();
		this.ids = ids;
	}

	@Override
	public boolean apply(T input) {
		return ids.contains(input.getId());
	}

}
