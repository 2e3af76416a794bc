package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;

/**
 * Keeps the profile discoveries of the given product profile. (The predicate of the same name in
 * com.welvera.easy.product.filter selects products, not profile discoveries.)
 */
public class ProductProfilePredicate implements Predicate<ProfileDiscovery> {

	private final ProductProfile productProfile;

	public ProductProfilePredicate(ProductProfile productProfile) {
		this.productProfile = productProfile;
	}

	@Override
	public boolean apply(ProfileDiscovery input) {
		return Objects.equal(productProfile, input.getproductProfile());
	}
}
