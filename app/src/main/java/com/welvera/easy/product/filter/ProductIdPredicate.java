/*
 * Guava predicate that keeps products whose id appears in a given list; ResourceFilterProduct
 * builds it from the "product.id" filter entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductIdPredicate implements Predicate<Product>{
    private List<Long> ids;

    public ProductIdPredicate(List<Long> ids) {
        // Copying the list means later changes to the caller's list do not change what matches.
        this.ids = new ArrayList<>(ids);
    }

    @Override
    public boolean apply(Product input) {
        return ids.contains(input.getId());
    }
	

}
