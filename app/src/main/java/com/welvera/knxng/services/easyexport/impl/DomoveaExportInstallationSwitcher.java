/*
 * Empties the export manager's data on each installation lifecycle event it handles: after
 * closing, before opening, and on a failed open or close. It runs as an immediate component
 * registered as an installation switcher listener, and the export manager is injected through the
 * bind and unbind methods.
 */
package com.welvera.knxng.services.easyexport.impl;

import com.welvera.knxng.services.easyexport.ExportManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DomoveaExportInstallationSwitcher} is designed to clear {@link ExportManager} data
 * 
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class DomoveaExportInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The handlers use this reference without a null check, so the manager must be bound.
     */
    @Reference
    private ExportManager domoveaExportManager;

    public void onAfterClosing(Long installationId) {
        logger.debug("onAfterClosing method called for installationId:{}", installationId);
        domoveaExportManager.clearData();
    }

    @Override
    public void onBeforeOpening(Long installationId) {
        // The base class handling runs first, then the data is cleared.
        super.onBeforeOpening(installationId);
        domoveaExportManager.clearData();
    }

    public void onOpenFailed(Long installationId) {
        logger.debug("onOpenFailed method called for installationId:{}", installationId);
        domoveaExportManager.clearData();
    }

    public void onCloseFailed(Long installationId) {
        logger.debug("onCloseFailed method called for installationId:{}", installationId);
        domoveaExportManager.clearData();
    }

    protected void bindDomoveaExportManager(ExportManager domoveaExportManager) {
        this.domoveaExportManager = domoveaExportManager;
    }

    /**
     * The field is cleared only if it still holds this manager, so a late unbind after a rebind
     * keeps the newer one.
     */
    protected void unbindDomoveaExportManager(ExportManager domoveaExportManager) {
        if (this.domoveaExportManager == domoveaExportManager) {
            this.domoveaExportManager = null;
        }
    }

}
