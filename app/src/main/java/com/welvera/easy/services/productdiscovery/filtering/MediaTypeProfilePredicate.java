/*
 * Guava predicate that keeps a profile discovery only when its media type equals the one given at
 * construction.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;

/**
 * Keeps the profile discoveries of the given media type.
 */
public class MediaTypeProfilePredicate implements Predicate<ProfileDiscovery> {

	private final MediaType mediaType;

	public MediaTypeProfilePredicate(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public boolean apply(ProfileDiscovery input) {
		// Objects.equal accepts nulls, so a null media type matches only profiles that have no
		// media type.
		return Objects.equal(mediaType, input.getMediaType());
	}
}
