/*
 * Runs the installation download as one exclusive operation: the coupler first, then mixed RF
 * products, bidirectional RF products and finally TP products, each group reset and addressed
 * before its data is downloaded. After the downloads it cleans ghost links, switches RF products
 * back to ready mode and refreshes the installation comparison. A STARTED event is posted at the
 * beginning and a FINISHED event always at the end. A volatile halt flag, set by stop from another
 * thread, is checked before each step, so a cancel takes effect between steps rather than inside
 * one.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.link.GhostLinksFinder;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.product.CompareInstallationManager;
import com.welvera.easy.services.product.DownloadInstallationRunnable;
import com.welvera.easy.services.product.DownloadInstallationService;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ReadyMultiModeService;
import com.welvera.easy.services.product.utils.AbstractExclusiveProductOperation;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(immediate = true)
@Service(DownloadInstallationRunnable.class)
public class DownloadInstallationRunnableImpl extends AbstractExclusiveProductOperation implements
        DownloadInstallationRunnable {

    @Reference
    private ProductDAO productDAO;

    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private GhostLinksFinder ghostLinksFinder;

    @Reference
    private LinkManager linkManager;

    @Reference
    private DownloadInstallationService downloadInstallationService;

    @Reference
    private CompareInstallationManager compareInstallationManager;

    @Reference
    private ReadyMultiModeService readyMultiModeService;

    /**
     * Moves IDLE to RUNNING in run, then to FINISHED on completion or to CANCELED through stop;
     * FINISHED and CANCELED are kept until the next run.
     */
    private volatile DiscoveryState state = DiscoveryState.IDLE;

    /**
     * Set by stop and reset at the start of each run; volatile so the worker thread sees a stop
     * issued from another thread.
     */
    private volatile boolean haltEverything = false;

    @Override
    public void run() {
        // A second run while one is in progress returns at once without posting any event.
        if (state == DiscoveryState.RUNNING) {
            return;
        }
        state = DiscoveryState.RUNNING;
        // Cleared here so a stop from an earlier run does not block this one.
        haltEverything = false;
        /* Send event that the process started */
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/STARTED",
                (Map<String, ?>) null));
        try {
            downloadInstallation();

            onAfterDownloading();
        } finally {
            // Leaves CANCELED untouched; if a step threw, a still-RUNNING state is turned into
            // FINISHED before the exception propagates.
            if (state == DiscoveryState.RUNNING) {
                state = DiscoveryState.FINISHED;
            }
            // Posted in the finally block so listeners, such as the manager that removes this
            // runnable from the executor, are notified even when a step fails.
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED",
                    (Map<String, ?>) null));
        }
    }

    protected void onAfterDownloading() {
        /* After the download is finished */
        if (haltEverything) {
            return;
        }
        // Runs only after every product group has been downloaded, so cleanup and the comparison
        // see the complete result.
        ghostLinksFinder.cleanGhostLinks();
        /* Set RF products eligible for next RF addressation */
        readyMultiModeService.forceConvertToReadyMode();
        /* Refresh installation compare state */
        compareInstallationManager.compareInstallationWhenDownloadIsFinished();

        /* Operation is now finished */
        state = DiscoveryState.FINISHED;
    }

    @Override
    public void downloadInstallation() {
        // This check guards the coupler step only; each product group method checks the flag again
        // itself.
        if (haltEverything) {
            return;
        }
        /* Download coupler */
        downloadInstallationService.downloadCoupler();
        // Mixed RF products go before the other RF products, and TP products come last.
        downloadRfMixteProducts();
        /* Download RF products */
        downloadRfBidirProducts();
        /* Download TP products */
        downloadTpProducts();
    }

    protected void downloadTpProducts() {
        if (haltEverything) {
            return;
        }
        // Addressing is done for the whole TP group before any data is sent; an empty list is
        // still passed to both calls.
        List<Product> tpProducts = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
        downloadInstallationService.resetAndAddressTpProducts(tpProducts);
        downloadInstallationService.downloadData(tpProducts);
    }

    protected void downloadRfBidirProducts() {
        if (haltEverything) {
            return;
        }
        // Mixed and unidirectional RF products are filtered out, so the mixed ones handled in
        // downloadRfMixteProducts are not processed a second time here.
        List<Product> rfBidirProducts = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.RF)
                .withRfMixte(false).withRfUnidir(false).build());
        downloadInstallationService.resetAndAddressRfProducts(rfBidirProducts);
        downloadInstallationService.downloadData(rfBidirProducts);
    }

    protected void downloadRfMixteProducts() {
        if (haltEverything) {
            return;
        }
        /* Download RF products */
        List<Product> rfMixedProducts = productDAO.find(new ProductFilterBuilder().withRfMixte(true).build());
        downloadInstallationService.resetAndAddressRfProducts(rfMixedProducts);
        downloadInstallationService.downloadData(rfMixedProducts);
    }

    @Override
    public void stop() {
        // Stop only acts on a running operation, so stopping an idle or finished one keeps its
        // state; the current step is allowed to complete.
        if (state == DiscoveryState.RUNNING) {
            haltEverything = true;
            state = DiscoveryState.CANCELED;
        }
    }

    @Override
    public DiscoveryState getState() {
        return state;
    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao) {
        // Each unbind clears its field only when the departing service is the one currently held.
        if (productDAO == dao) {
            productDAO = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    protected void bindGhostLinksFinder(GhostLinksFinder ghostLinksFinder) {
        this.ghostLinksFinder = ghostLinksFinder;
    }

    protected void unbindGhostLinksFinder(GhostLinksFinder finder) {
        if (ghostLinksFinder == finder) {
            ghostLinksFinder = null;
        }
    }

    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(LinkManager manager) {
        if (linkManager == manager) {
            linkManager = null;
        }
    }

    protected void bindDownloadInstallationService(DownloadInstallationService downloadInstallationService) {
        this.downloadInstallationService = downloadInstallationService;
    }

    protected void unbindDownloadInstallationService(DownloadInstallationService service) {
        if (downloadInstallationService == service) {
            downloadInstallationService = null;
        }
    }

    protected void bindCompareInstallationManager(CompareInstallationManager compareInstallationManager) {
        this.compareInstallationManager = compareInstallationManager;
    }

    protected void unbindCompareInstallationManager(CompareInstallationManager manager) {
        if (compareInstallationManager == manager) {
            compareInstallationManager = null;
        }
    }

    protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
        this.readyMultiModeService = readyMultiModeService;
    }

    protected void unbindReadyMultiModeService(ReadyMultiModeService service) {
        if (readyMultiModeService == service) {
            readyMultiModeService = null;
        }
    }

}
