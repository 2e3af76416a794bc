/*
 * Guava predicate that keeps products whose isRfMixte value equals the given Boolean, compared
 * with Objects.equals.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.Product;

import java.util.Objects;

public class ProductRfMixtePredicate implements Predicate<Product>{

	private final Boolean isRfMixte;

	public ProductRfMixtePredicate(Boolean isRfMixte) {
		this.isRfMixte = isRfMixte;
	}

	@Override
	public boolean apply(Product input) {
		return Objects.equals(input.isRfMixte(), isRfMixte);
	}

}
