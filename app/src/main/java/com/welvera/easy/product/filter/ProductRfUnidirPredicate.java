/*
 * Guava predicate that keeps products whose isRfUnidir value equals the given Boolean; it backs
 * the "product.isRfUnidir" filter entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.Product;

import java.util.Objects;

public class ProductRfUnidirPredicate implements Predicate<Product>{

	private final Boolean isRfUnidir;

	public ProductRfUnidirPredicate(Boolean isRfUnidir) {
		this.isRfUnidir = isRfUnidir;
	}

	@Override
	public boolean apply(Product input) {
		return Objects.equals(input.isRfUnidir(), isRfUnidir);
	}

}
