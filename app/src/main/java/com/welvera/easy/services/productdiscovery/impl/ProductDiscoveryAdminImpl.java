/*
 * Exposes product discovery by delegating to the bound DiscoveryManager. start and stop go through
 * one DiscoveryManagerLauncher, which calls the manager's start and, only when that returns IDLE,
 * runs the manager on the thread pool. The launcher is static, so all instances share it; it is
 * created on the first activate and dropped on deactivate. State, dates, products and progress are
 * read straight from the manager.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.DiscoveryStepEnum;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements product discovery admin.
 */
@Component
@Service(ProductDiscoveryAdmin.class)
public class ProductDiscoveryAdminImpl implements ProductDiscoveryAdmin {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** the discovery manager. */
    @Reference
    private DiscoveryManager discoveryManager;

    /**
     * Created once with the thread pool bound at that activation; a later rebind of
     * threadPoolManager does not reach it until a deactivate and a new activate recreate it.
     */
    private static DiscoveryManagerLauncher discoveryManagerLauncher = null;

    @Reference
    ThreadPoolManager                      threadPoolManager;

    /**
     * Default Constructor.
     */
    public ProductDiscoveryAdminImpl() {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvera.easy.services.productdiscovery
     * .ProductDiscoveryAdmin#getState()
     */
    @Override
    public DiscoveryState getState() {
        return discoveryManager.getState();
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    @Activate
    protected void activate() {
        if (discoveryManagerLauncher == null) {
            discoveryManagerLauncher = new DiscoveryManagerLauncher(threadPoolManager);
        }
    }

    @Deactivate
    protected void deactivate() {
        // Stops this manager's error-event listening before dropping it; cancel then stops the
        // manager the launcher last launched, if any.
        if (discoveryManager != null) {
            discoveryManager.stopListeningEvents();
            discoveryManager = null;
        }
        discoveryManagerLauncher.cancel();
        discoveryManagerLauncher = null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvera.easy.services.productdiscovery
     * .ProductDiscoveryAdmin#start()
     */
    @Override
    public DiscoveryState start() {
        // A null params map is passed on to the manager's start.
        return start(null);
    }

    public DiscoveryState start(Map<String, Object> params) {
        logger.info("Starting discovery.");
        discoveryManagerLauncher.launch(discoveryManager, params);

        // The state is read after the run was submitted, so it may be IDLE or RUNNING depending on
        // whether the pool thread has begun, or FAILED if the link could not connect.
        return getState();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin#stop()
     */
    @Override
    public DiscoveryState stop() {
        logger.info("Stopping discovery.");
        discoveryManagerLauncher.cancel();
        return getState();
    }

    public DateTime getLastDiscoveryDate() {
        return discoveryManager.getLastDiscoveryDate();
    }

    public Collection<DiscoveredProduct> getLastDiscoveredProducts() {
        return discoveryManager.getLastDiscoveredProducts();
    }

    public void clearDiscoveredProducts(Map<String, Object> filter) {
        discoveryManager.clearDiscoveredProducts(filter);
    }

    public void setState(DiscoveryState newState) {
        discoveryManager.setState(newState);
    }

    public boolean isFinished() {
        // True for every state other than RUNNING, including IDLE before any discovery and
        // CANCELED while the run thread is still waiting.
        return DiscoveryState.RUNNING != getState();
    }

    public DiscoveryProgressInfo getProgressInfo() {
        // The count is requeried from the manager on each call; the step reported is always TP
        // product discovery.
        return new DiscoveryProgressInfo(DiscoveryStepEnum.TP_PRODUCT_DISCOVERY, discoveryManager
                .getLastDiscoveredProducts().size());
    }


    protected void bindDiscoveryManager(DiscoveryManager manager) {
        this.discoveryManager = manager;
    }

    protected void unbindDiscoveryManager(DiscoveryManager manager) {
        if (this.discoveryManager == manager) {
            this.discoveryManager = null;
        }
    }

    protected void bindThreadPoolManager(ThreadPoolManager manager) {
        this.threadPoolManager = manager;
    }

    /**
     * Clears the field only if it still holds this pool, so a late unbind keeps a newer binding.
     */
    protected void unbindThreadPoolManager(ThreadPoolManager manager) {
        if (this.threadPoolManager == manager) {
            this.threadPoolManager = null;
        }
    }


}
