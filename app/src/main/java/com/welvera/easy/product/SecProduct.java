package com.welvera.easy.product;

import com.welvera.easy.common.ProductProfile;

/**
 * Each constructor sets the SEC profile after super, overwriting any profile copied from the given
 * product.
 */
public final class SecProduct extends ProductImpl {

	private static final long serialVersionUID = 4410912273085140362L;

	public SecProduct() {
		setProfile(ProductProfile.SEC);
	}

	public SecProduct(Product product) {
		super(product);
		setProfile(ProductProfile.SEC);
	}

}
