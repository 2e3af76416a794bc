/*
 * Accepts a channel whose location value appears in the given list of location ids, matched by
 * List.contains and so by equals.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

import java.util.List;

public class ChannelLocationPredicate<T extends MappableChannel>  implements Predicate<T> {

	private List<String> locationIds;

	public ChannelLocationPredicate(List<String> ids) {
		locationIds=ids;
	}

	@Override
	public boolean apply( T input ) {
		return locationIds.contains(input.getLocation());
	}

}
