/*
 * Starts the bound download-installation runnable on the shared executor and, once the runnable
 * signals completion, releases it from that executor so a later start can run it again. activate
 * subscribes this handler to exactly one topic, and deactivate removes that subscription. The
 * runnable and executor are the same injected instances for the component's lifetime unless
 * rebound.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.services.product.DownloadInstallationManager;
import com.welvera.easy.services.product.DownloadInstallationRunnable;
import com.welvera.easy.services.product.utils.ServiceExecutor;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component
@Service(value = DownloadInstallationManager.class)
/**
 * 
 * This class is intended to be a wrapper of {@link DownloadInstallationRunnable} object and provide an method to
 * asynchronously initiate the download installation process.
 * 
 * It listens for the download installation finished event to remove the runnable from the executor.
 *
 */
public class DownloadInstallationManagerImpl extends AbstractAsyncEventHandler implements DownloadInstallationManager {

    @Reference
    private ServiceExecutor productExecutorService;
    @Reference
    private DownloadInstallationRunnable downloadInstallationService;

    /**
     * Set by activate and cleared by deactivate; the null check in activate prevents a duplicate
     * registration.
     */
    private ServiceRegistration registerService;

    @Override
    public synchronized void startDownloadInstallationProcess() {
        // synchronized serialises concurrent start requests so they reach the executor one after
        // another.
        productExecutorService.start(downloadInstallationService);
    }

    @Activate
    protected void activate(BundleContext bc) {

        /* Register for event notification */
        if (registerService == null) {
            Dictionary<Object, Object> dict = new Hashtable<>();
            // Only the FINISHED topic is subscribed, which is why doHandleEvent does not inspect
            // the topic.
            String[] topics = new String[] { "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED" };
            dict.put(EventConstants.EVENT_TOPIC, topics);
            registerService = bc.registerService(EventHandler.class.getName(), this, dict);
        }
    }

    @Deactivate
    protected void deactivate() {
        if (registerService != null) {
            registerService.unregister();
            registerService = null;
        }
    }

    @Override
    public void doHandleEvent(Event event) {
        // Posted by the runnable in its finally block, so removal happens after success,
        // cancellation or an exception alike.
        productExecutorService.remove(downloadInstallationService);
    }

    protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
        this.productExecutorService = productExecutorService;
    }

    protected void unbindProductExecutorService(ServiceExecutor executor) {
        // Compares identity so that unbinding an old executor does not clear a newer one already
        // bound.
        if (productExecutorService == executor) {
            productExecutorService = null;
        }
    }

    protected void bindDownloadInstallationService(DownloadInstallationRunnable downloadInstallationService) {
        this.downloadInstallationService = downloadInstallationService;
    }

    protected void unbindDownloadInstallationService(DownloadInstallationRunnable runnable) {
        if (downloadInstallationService == runnable) {
            downloadInstallationService = null;
        }
    }

}
