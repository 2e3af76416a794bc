/*
 * Turns a map of filter settings into predicates over profile discoveries and passes them, with
 * the collection to narrow, to the inherited filter method. Each recognised key adds one predicate
 * built from its value.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterProfileDiscovery extends AbstractResourceFilter<ProfileDiscovery> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public Collection<ProfileDiscovery> filter(Collection<ProfileDiscovery> productProfiles, Map<String, Object> filter) {
		List<Predicate<ProfileDiscovery>> predicates = new ArrayList<Predicate<ProfileDiscovery>>();
		// A null map adds no predicates, so the inherited filter receives an empty list.
		if (filter != null) {
			for (Map.Entry<String, Object> entry : filter.entrySet()) {
				switch (entry.getKey()) {
					case "productDiscovery.mediaType":
						// The value must be a MediaType or null; any other type makes this cast
						// throw ClassCastException.
						predicates.add(new MediaTypeProfilePredicate((MediaType) entry.getValue()));
						break;
					case "productDiscovery.profile":
						predicates.add(new ProductProfilePredicate((ProductProfile) entry.getValue()));
						break;
					default:
						// Unsupported keys add no predicate, so they do not narrow the result.
						logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterProfileDiscovery", entry.getKey());
						break;
				}
			}
		}
		return super.filter(productProfiles, predicates);
	}

}
