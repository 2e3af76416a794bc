package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.services.relearning.RelearningManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * This component is a listener on some events occured on installation.<br/>
 * Its role is to stop the relearning process when the user close the installation<br/>
 * or to clean the relearning process when the user open another installation
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class RelearningInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener {

    @Reference
    private RelearningManager relearningManager;

    /**
     * Opening another installation, or a failed open or close, discards the relearning worker and
     * its stored data.
     */
    @Override
    public void onBeforeOpening(Long id) {
        super.onBeforeOpening(id);
        relearningManager.clean();
    }

    @Override
    public void onOpenFailed(Long id) {
        super.onOpenFailed(id);
        relearningManager.clean();
    }

    @Override
    public void onCloseFailed(Long id) {
        super.onCloseFailed(id);
        relearningManager.clean();
    }

    /**
     * Closing only stops the relearning in progress; its stored data is kept, unlike the cases
     * that call clean.
     */
    @Override
    public void onBeforeClosing(Long id) {
        super.onBeforeClosing(id);
        relearningManager.stopRelearning();
    }

    protected void bindRelearningManager(RelearningManager relearningManager) {
        this.relearningManager = relearningManager;
    }

    protected void unbindRelearningManager(RelearningManager relearningManager) {
        if (this.relearningManager == relearningManager) {
            this.relearningManager = null;
        }
    }
}
