package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Map;

/*
 * Launch discovery in a new thread.
 */
public class DiscoveryManagerLauncher {
    /**
     * Keeps the last manager launched so cancel() can reach it.
     */
    private ThreadPoolManager threadPoolManager;
    private DiscoveryManager  discoveryManager;

    /**
     * Constructor.
     */
    public DiscoveryManagerLauncher(ThreadPoolManager tpm) {
        threadPoolManager = tpm;
    }

    /**
     * @return the threadPoolManager
     */
    public ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    /**
     * @param threadPoolManager
     *            the threadPoolManager to set
     */
    public void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
    }

    /**
     * Launch the discovery manager.
     * @param discoveryManager
     *            the discovery manager to launch
     * @param params
     *            the params for discovery
     */
    public void launch(DiscoveryManager discoveryManager, Map<String, Object> params) {
        // start() runs on the caller's thread. run() is given to the pool only when start()
        // reports IDLE. RUNNING or FAILED returns without scheduling anything.
        this.discoveryManager = discoveryManager;

        // Launch discovery manager here
        DiscoveryState stateAfterStart = discoveryManager.start(params);

        if (stateAfterStart == DiscoveryState.IDLE) {
            threadPoolManager.execute(discoveryManager, "Discovery manager");
        }
    }

    /**
     * Cancel the discovery manager.
     */
    public void cancel() {
        // No-op until launch() has been called once.
        if (discoveryManager != null) {
            discoveryManager.stop();
        }
    }
}
