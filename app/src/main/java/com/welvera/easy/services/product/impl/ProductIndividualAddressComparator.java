/*
 * Orders products by ascending individual address, placing products without an address after those
 * that have one.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.product.Product;

import java.util.Comparator;

public class ProductIndividualAddressComparator implements Comparator<Product> {

	@Override
	public int compare(Product o1, Product o2) {

		return compareIndividualAddress(o1, o2);
	}

	private int compareIndividualAddress(Product o1, Product o2) {
		if (o1.getIndividualAddress() != null && o2.getIndividualAddress() != null) {

			return o1.getIndividualAddress().compareTo(o2.getIndividualAddress());
		} else {
			return compareNullity(o1.getIndividualAddress(), o2.getIndividualAddress());
		}
	}

	/**
	 * Returns +1 when only o1 is null and -1 when only o2 is null; two nulls compare as 0 and are
	 * treated as equal.
	 */
	private int compareNullity(Object o1, Object o2) {
		int compare = 0;
		if (o1 == null && o2 != null) {
			compare = +1;
		} else if (o1 != null && o2 == null) {
			compare = -1;
		}
		return compare;
	}

}
