/*
 * Accepts a channel whose product id appears in the given list, the list's contains deciding
 * equality.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

import java.util.List;

public class ChannelProductIdPredicate<T extends MappableChannel> implements Predicate<T> {
	private List<Long> ids ;

	public ChannelProductIdPredicate(List<Long> ids) {
		this.ids = ids;
	}

	@Override
	public boolean apply(T input) {
		return ids.contains(input.getProductId() );
	}
}
