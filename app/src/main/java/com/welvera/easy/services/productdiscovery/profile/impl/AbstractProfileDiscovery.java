package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the profile discoveries. A profile that has nothing to send when the discovery ends
 * keeps the empty list given here.
 */
public abstract class AbstractProfileDiscovery implements ProfileDiscovery {

	@Override
	public List<cEMI> finalizeDiscovery() {
		return new ArrayList<cEMI>();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + getMediaType() + ", " + getproductProfile() + "]";
	}
}
