/*
 * Guava predicate that accepts a discovered product only when its media type equals the one fixed
 * at construction; Objects.equal makes two nulls match.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.DiscoveredProduct;

public class MediaTypeDiscoveredProductPredicate implements Predicate<DiscoveredProduct> {

	private final MediaType mediaType;

	public MediaTypeDiscoveredProductPredicate(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public boolean apply(DiscoveredProduct input) {
		// A null input throws NullPointerException here, before any comparison.
		return Objects.equal(mediaType, input.getMediaType());
	}

}
