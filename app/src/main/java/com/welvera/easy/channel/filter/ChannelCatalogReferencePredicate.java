/*
 * Accepts a channel whose catalog reference, turned into a string, appears in the given list; the
 * channel's reference is dereferenced, so it must be present.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;

import java.util.List;

public class ChannelCatalogReferencePredicate<T extends MappableChannel> implements Predicate<T> {

	private List<String> references;
	
	public ChannelCatalogReferencePredicate(List<String> references) {
		this.references=references;
	}
	
	@Override
	public boolean apply(T input) {
		return references.contains(input.getChannelCatalogReference().toString());
	}

}
