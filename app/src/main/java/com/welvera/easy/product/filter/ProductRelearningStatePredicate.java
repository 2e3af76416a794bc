/*
 * Guava predicate that keeps products in one relearning state; it backs the "relearningState"
 * filter entry.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.product.Product;

import java.util.Objects;

public class ProductRelearningStatePredicate implements Predicate<Product>{

	private final RelearningState relearningState;

	public ProductRelearningStatePredicate(RelearningState relearningState) {
		this.relearningState = relearningState;
	}

	@Override
	public boolean apply(Product input) {
		// The comparison is null-tolerant through Objects.equals, so a null state selects products
		// with no relearning state.
		return Objects.equals(input.getRelearningState(), relearningState);
	}

}
