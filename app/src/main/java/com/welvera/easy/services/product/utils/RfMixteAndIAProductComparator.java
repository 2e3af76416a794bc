package com.welvera.easy.services.product.utils;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.impl.ProductIndividualAddressComparator;

import java.util.Comparator;

/**
 * Orders products so that the RF mixte (two-way) products come first, then by individual address
 * within each group (products without an address last, see ProductIndividualAddressComparator).
 */
public class RfMixteAndIAProductComparator implements Comparator<Product> {

	private final Comparator<Product> individualAddressComparator = new ProductIndividualAddressComparator();

	@Override
	public int compare(Product o1, Product o2) {
		if (o1.isRfMixte() != o2.isRfMixte()) {
			return o1.isRfMixte() ? -1 : 1;
		}
		return individualAddressComparator.compare(o1, o2);
	}
}
