/*
 * Guava predicate that keeps products with one serial number; it backs the "product.serialNumber"
 * filter entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;

public class ProductSerialNumberPredicate implements Predicate<Product>{
    private SerialNumber serialNumber;

    public ProductSerialNumberPredicate(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean apply(Product input) {
        // equals is called on the stored serial number, so it must be non-null; a product with a
        // null serial number does not match.
        return serialNumber.equals(input.getSerialNumber());
    }
}
