package com.welvera.osgi.fw.utils.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds, at the time of the call, the registered services of a type that match a filter on
 * their properties (providers that declare what they support).
 */
public class ProviderTracker {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected final BundleContext bc;

	public ProviderTracker(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * @return the best ranked service of the type matching the LDAP filter, or null when none is
	 *         registered
	 */
	protected Object getProvider(Class<?> providerClass, String filter) {
		List<?> providers = getProviders(providerClass, filter);
		return providers.isEmpty() ? null : providers.get(0);
	}

	/**
	 * @param filter
	 *            an LDAP filter on the service properties, or null for every service of the type
	 * @return the services of the type matching the filter, best ranked first; empty when there
	 *         are none or the filter is invalid
	 */
	protected <T> List<T> getProviders(Class<T> providerClass, String filter) {
		List<T> providers = new ArrayList<T>();
		if (bc == null) {
			return providers;
		}
		try {
			ServiceReference[] references = bc.getServiceReferences(providerClass.getName(), filter);
			List<ServiceReference> sorted = new ArrayList<ServiceReference>();
			if (references != null) {
				sorted.addAll(java.util.Arrays.asList(references));
			}
			// ServiceReference ordering is ascending by ranking: the best one is last
			java.util.Collections.sort(sorted, java.util.Collections.reverseOrder());
			for (ServiceReference reference : sorted) {
				T provider = providerClass.cast(bc.getService(reference));
				if (provider != null) {
					providers.add(provider);
				}
			}
		} catch (InvalidSyntaxException e) {
			logger.error("invalid provider filter {}", filter, e);
		} catch (IllegalStateException e) {
			logger.error("the bundle context is no longer valid", e);
		}
		return providers;
	}
}
