/*
 * Guava predicate that keeps products of one media type; it backs the "product.media" filter
 * entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.Product;

import java.util.Objects;

public class ProductMediaTypePredicate implements Predicate<Product> {
    private final MediaType mediaType;

    public ProductMediaTypePredicate(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public boolean apply(Product input) {
        // Objects.equals tolerates nulls on both sides, so a null media type matches exactly the
        // products with no media.
        return Objects.equals(input.getMedia(), mediaType);
    }
}
