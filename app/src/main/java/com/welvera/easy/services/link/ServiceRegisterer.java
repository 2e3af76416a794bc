/*
 * Declares one register call that takes the OSGi BundleContext to register with.
 */
package com.welvera.easy.services.link;

import org.osgi.framework.BundleContext;

public interface ServiceRegisterer {

    public void register(final BundleContext bundleContext);
}
