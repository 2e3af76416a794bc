package com.welvera.easy.services.downloadmanager.impl;

import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Follows installation switching. Pending requests are cleared before an open and after a failed
 * open or close, and reloaded from persistence once an installation has opened. It is immediate,
 * so it listens without any consumer.
 */
@Component(immediate = true)
@Service(value = InstallationSwitcherListener.class)
public class DownloadItemInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener, Runnable {
	

	/** The request manager. */
	@Reference
	private RequestManager requestManager;

	/** The consumer manager. */
	@Reference
	private ConsumerManager consumerManager;

	/** The thread pool manager. */
	@Reference
	private ThreadPoolManager threadPoolManager;
	
	/* (non-Javadoc)
	 * @see com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener#onAfterOpening(java.lang.Long)
	 */
	@Override
	public void onAfterOpening(final Long installationId) {
		super.onAfterOpening(installationId);
		// The reload runs on a pool thread through run(), so onAfterOpening returns without
		// waiting for persistence.
		threadPoolManager.execute(this, "load requests of persistence");
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs on the pool thread and uses whatever RequestManager is bound at that moment.
		requestManager.loadFromPersistence();
	}
	
	
	/* (non-Javadoc)
	 * @see com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener#onBeforeOpening(java.lang.Long)
	 */
	@Override
	public void onBeforeOpening(final Long installationId) {
		super.onBeforeOpening(installationId);
		// Requests of the installation being left are dropped before the new one opens.
		requestManager.clear();
	}

	/* (non-Javadoc)
	 * @see com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener#onBeforeClosing(java.lang.Long)
	 */
	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);
		// Only pauses requesting. Queued requests stay until the next clear.
		consumerManager.pauseRequesting();
	}

	/* (non-Javadoc)
	 * @see com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener#onOpenFailed(java.lang.Long)
	 */
	@Override
	public void onOpenFailed(final Long installationId) {
		super.onOpenFailed(installationId);
		// Requests queued before the failed open are dropped.
		requestManager.clear();
	}

    /* (non-Javadoc)
     * @see com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener#onCloseFailed(java.lang.Long)
     */
    @Override
    public void onCloseFailed(Long installationId) {
        super.onCloseFailed(installationId);
        requestManager.clear();
    }

	/**
	 * Sets the request manager.
	 *
	 * @param requestManager the new request manager
	 */
	protected void bindRequestManager(final RequestManager requestManager) {
		this.requestManager = requestManager;
	}
	
	/**
	 * Unbind request manager.
	 *
	 * @param manager the manager
	 */
	protected void unbindRequestManager(final RequestManager manager) {
		// The field is nulled only if the departing service is the one held, so a replacement
		// bound first is kept.
		if(requestManager == manager) {
			requestManager = null;
		}
	}
	
	
	/**
	 * Sets the consumer manager.
	 *
	 * @param consumerManager the new consumer manager
	 */
	protected void bindConsumerManager(final ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}
	
	/**
	 * Unbind consumer manager.
	 *
	 * @param manager the manager
	 */
	protected void unbindConsumerManager(final ConsumerManager manager) {
		if(consumerManager == manager) {
			consumerManager = null;
		}
	}
	
	
	/**
	 * Sets the thread pool manager.
	 *
	 * @param threadPoolManager the new thread pool manager
	 */
	protected void bindThreadPoolManager(final ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}
	
	/**
	 * Unbind thread pool manager.
	 *
	 * @param manager the manager
	 */
	protected void unbindThreadPoolManager(final ThreadPoolManager manager) {
		if(threadPoolManager == manager) {
			threadPoolManager = null;
		}
	}
	
}
