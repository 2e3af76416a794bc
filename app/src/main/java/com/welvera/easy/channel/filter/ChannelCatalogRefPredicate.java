/*
 * Accepts a channel whose catalog reference equals the given one; the stored reference is the
 * receiver of equals, so it must not be null while a channel's may be.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.ChannelCatalogReference;

public class ChannelCatalogRefPredicate<T extends MappableChannel> implements Predicate<T> {
	
	private ChannelCatalogReference catalogRef;

	public ChannelCatalogRefPredicate(ChannelCatalogReference catalogRef) {
		this.catalogRef = catalogRef;
	}
	
	@Override
	public boolean apply(T input) {
		return catalogRef.equals(input.getChannelCatalogReference());
	}

}
