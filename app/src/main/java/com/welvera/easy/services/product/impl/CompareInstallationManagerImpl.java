/*
 * Starts installation comparisons on a lazily created single-thread executor.
 * compareInstallationOnBusAndInConfig first stops any running comparison. It then runs the shared
 * InstallationComparatorRunnable only in DIRECT request processing mode, and otherwise posts a
 * productsNotFoundOnBus event instead. compareInstallationWhenDownloadIsFinished registers this
 * component as a one-shot handler for the download-finished topic, and doHandleEvent then runs the
 * comparison and unregisters it. Coupler discovery results are queued on the same executor.
 * serviceRegistration is read and written only inside synchronized code.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.CouplerConflictCauseEnum;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.services.product.CompareInstallationManager;
import com.welvera.easy.services.product.InstallationComparatorService;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(CompareInstallationManager.class)
public class CompareInstallationManagerImpl extends AbstractEventHandlerProxy implements CompareInstallationManager {

	/**
	 * Number of seconds stopComparingInstallation waits for the executor to terminate.
	 */
	private static final long TIMEOUT = 5;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private ExecutorService executorService;
	/**
	 * Built once and reused for every comparison; stopComparingInstallation calls stop() on it
	 * before shutting the executor down.
	 */
	private InstallationComparatorRunnable busAndConfigInstallationComparator;

	@Reference
	private InstallationComparatorService installationComparatorService;

	@Reference
	private ProductDAO productDAO;

	@Reference
	private EventAdmin eventAdmin;

	private ServiceRegistration serviceRegistration;
	private BundleContext bc;

	@Reference
	private ConsumerManager consumerManager;

	@Activate
	protected void activate(final BundleContext bc) {
		this.bc = bc;

		// A later activation keeps the existing runnable rather than building a new one.
		if (busAndConfigInstallationComparator == null) {
			busAndConfigInstallationComparator = new InstallationComparatorRunnable(installationComparatorService, productDAO);
		}

	}

	@Deactivate
	protected void deactivate() {
		// Any running comparison is stopped before the download handler is withdrawn.
		stopComparingInstallation();
		synchronized (this) {
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
				serviceRegistration = null;
			}
		}
	}

	@Override
	public void compareInstallationOnBusAndInConfig() {

		// Stopping first shuts the old executor down, so execute creates a fresh one and a new
		// comparison never runs alongside the previous one.
		stopComparingInstallation();

		if (RequestProcessingMode.DIRECT.equals(consumerManager.getRequestProcessingMode())) {
			execute(busAndConfigInstallationComparator);
		}
		else {
			// notify GUI: "Cannot determine if installation contains all products on the bus because bus discovery has not been done"
			eventAdmin.postEvent(new Event("productsNotFoundOnBus", new HashMap<String, Object>()));
		}

	}

	/**
	 * Idempotent: while a registration is pending, further calls do nothing, so at most one
	 * handler waits for the download. bc is set in activate, so this needs an activated component.
	 */
	public synchronized void compareInstallationWhenDownloadIsFinished() {
		if (serviceRegistration == null) {
			Dictionary<String, Object> dict = new Hashtable<String, Object>();
			String[] topics = { "com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED" };
			dict.put(EventConstants.EVENT_TOPIC, topics);
			serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
		}
	}

	@Override
	public void stopComparingInstallation() {

		// executorService is null until the first execute. After a shutdown it stays non-null, and
		// repeated calls shut it down again, which ExecutorService treats as a no-op.
		if (executorService != null) {

			busAndConfigInstallationComparator.stop();

			try {
				executorService.shutdown();
				// Returns after at most 5 seconds whether or not the comparison has ended.
				executorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS);
			}
			catch (final InterruptedException e) {
				logger.error("thread interrupted while waiting for installation comparison termination", e);
				// Restores the interrupt flag so callers up the stack can still see it.
				Thread.currentThread().interrupt();
			}
		}

	}

	@Override
	public void notifyCouplerDiscoveryResult(final CouplerConflictCauseEnum couplerDiscoveryResult) {
		// A new runnable per notification carries that call's result.
		final CouplerDiscoveryResultRunnable couplerResultRunnable = new CouplerDiscoveryResultRunnable(installationComparatorService,
				productDAO, couplerDiscoveryResult);
		// Shares the comparison executor, so tasks run one at a time in submission order. A plain
		// shutdown still lets an already queued coupler task finish.
		execute(couplerResultRunnable);

	}

	private void execute(final Runnable runnable) {
		// Example: after stopComparingInstallation the old executor reports isShutdown, so the
		// next call replaces it rather than submitting to a closed executor.
		if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
			// lazy initialisation; a new executor is also created if the previous one has been shut down
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(runnable);
	}

	@Override
	synchronized protected void doHandleEvent(final Event event) {
		logger.debug("end of products downloading, launch installation comparison");

		compareInstallationOnBusAndInConfig();

		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}

	}

	protected void bindInstallationComparatorService(InstallationComparatorService installationComparatorService) {
		this.installationComparatorService = installationComparatorService;
	}

	protected void unbindInstallationComparatorService(InstallationComparatorService installationComparatorService) {
		if (this.installationComparatorService == installationComparatorService) {
			this.installationComparatorService = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager consumerManager) {
		if (this.consumerManager == consumerManager) {
			this.consumerManager = null;
		}
	}

}
