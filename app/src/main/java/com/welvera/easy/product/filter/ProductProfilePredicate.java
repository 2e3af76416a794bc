/*
 * Guava predicate that keeps products with one profile; it backs the "product.profile" filter
 * entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.product.Product;

import java.util.Objects;

public class ProductProfilePredicate implements Predicate<Product> {
    private final ProductProfile productProfile;

    public ProductProfilePredicate(ProductProfile productProfile) {
        this.productProfile = productProfile;
    }

    @Override
    public boolean apply(Product input) {
        // Objects.equals makes the comparison null-tolerant, so a null profile selects the
        // products whose profile is null.
        return Objects.equals(input.getProfile(), productProfile);
    }
}
