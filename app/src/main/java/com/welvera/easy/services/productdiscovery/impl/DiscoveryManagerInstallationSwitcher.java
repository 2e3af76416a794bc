/*
 * Forwards installation lifecycle events to the bound DiscoveryManager. Before an installation
 * opens, the parent listener's handling runs and then the discovery persistence is cleaned. After
 * it opens, the cached last discovery date is reloaded. Before closing, discovery is stopped, and
 * after closing or a failed open or close, stored products and the cached date are cleared through
 * cleanManager.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link InstallationSwitcherListener}.
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class DiscoveryManagerInstallationSwitcher extends AbstractInstallationSwitcherListener
implements InstallationSwitcherListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private DiscoveryManager discoveryManager;

    @Override
    public void onBeforeOpening(Long installationId) {
        super.onBeforeOpening(installationId);
        discoveryManager.cleanPersistence();
    }

    public void onAfterOpening(Long installationId) {
        logger.debug("onAfterOpening method called for installationId:{}", installationId);
        discoveryManager.reloadManager();
    }

    public void onBeforeClosing(Long installationId) {
        logger.debug("onBeforeClosing method called for installationId:{}", installationId);
        // stop posts CANCELED even when no discovery is running, unless queueing the closing
        // requests fails.
        discoveryManager.stop();
    }

    public void onAfterClosing(Long installationId) {
        logger.debug("onAfterClosing method called for installationId:{}", installationId);
        discoveryManager.cleanManager();
    }

    public void onOpenFailed(Long installationId) {
        logger.debug("onOpenFailed method called for installationId:{}", installationId);
        discoveryManager.cleanManager();
    }

    public void onCloseFailed(Long installationId) {
        logger.debug("onCloseFailedm method called for installationId:{}", installationId);
        discoveryManager.cleanManager();

    }

    protected void bindDiscoveryManager(DiscoveryManager manager) {
        this.discoveryManager = manager;
    }

    /**
     * Clears the field only if it still holds this manager, so a late unbind keeps a newer
     * binding.
     */
    protected void unbindDiscoveryManager(DiscoveryManager manager) {
        if (this.discoveryManager == manager) {
            this.discoveryManager = null;
        }
    }

}
