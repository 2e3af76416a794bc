/*
 * Guava predicate that keeps products whose individual address equals the configured one;
 * ResourceFilterProduct builds it from the "product.individualAddress" filter entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.product.Product;

public class ProductIndividualAddressPredicate implements Predicate<Product>{
    private IndividualAddress individualAddress;

    public ProductIndividualAddressPredicate(IndividualAddress individualAddress) {
        this.individualAddress = individualAddress;
    }

    @Override
    public boolean apply(Product input) {
        // The stored address must be non-null because equals is called on it; a product with a
        // null address does not match.
        return individualAddress.equals(input.getIndividualAddress());
    }
}
