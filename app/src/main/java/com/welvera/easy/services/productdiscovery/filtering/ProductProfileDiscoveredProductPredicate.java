/*
 * Guava predicate that keeps a discovered product only when its product profile equals the profile
 * given at construction, compared with the null-safe Objects.equal.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.product.DiscoveredProduct;

public class ProductProfileDiscoveredProductPredicate implements Predicate<DiscoveredProduct> {

	private final ProductProfile productProfile;

	public ProductProfileDiscoveredProductPredicate(ProductProfile productProfile) {
		this.productProfile = productProfile;
	}

	@Override
	public boolean apply(DiscoveredProduct input) {
		// With a null configured profile, only products whose profile is also null pass.
		return Objects.equal(input.getProductProfile(), productProfile);
	}

}
