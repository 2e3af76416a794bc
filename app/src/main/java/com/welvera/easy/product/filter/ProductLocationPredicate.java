/*
 * Guava predicate that keeps products whose location is one of the given ids; it backs the
 * "product.location" filter entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductLocationPredicate implements Predicate<Product>{
    private List<String> locationIds;

    public ProductLocationPredicate(List<String> ids) {
        this.locationIds = new ArrayList<>(ids);
    }

    @Override
    public boolean apply(Product input) {
        // Membership is tested with equals, so a product with a null location matches only if the
        // list holds null.
        return locationIds.contains(input.getLocation());
    }
	

}
