/*
 * Accepts a channel whose index is in the given list; List.contains compares the boxed index by
 * equals rather than identity.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

import java.util.List;

public class ChannelIndexPredicate<T extends MappableChannel> implements Predicate<T> {

	private List<Integer> indexes;

	public ChannelIndexPredicate(List<Integer> indexes) {
		this.indexes = indexes;
	}

	@Override
	public boolean apply(T input) {
		return indexes.contains(input.getIndex());
	}

}
