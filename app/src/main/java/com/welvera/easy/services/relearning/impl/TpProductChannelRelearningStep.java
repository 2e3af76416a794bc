/*
 * Runs the TP part of relearning: it walks every individual address from the TP lower to the upper
 * bound and reads DD0 at each one not already stored as a TP product. When DD0 is present and
 * progress info exists, it builds a TPProductRelearningRunnable and checks the product
 * synchronously with isKnownProduct. On success it counts the product and queues the runnable on a
 * RunnableManager pool of threadCount threads. beforeProcess resets flags, the known address set,
 * the pool and the counters; processList performs the scan; afterProcess terminates the pool.
 * Events report the start, scan progress every ten addresses, how the scan ended, and whether the
 * TP step finished or was canceled.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.ProductImpl;
import com.welvera.easy.services.address.DD0ReaderService;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.relearning.ScanningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.easy.utils.RunnableManager;
import com.welvera.osgi.fw.utils.services.ServiceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;

/**
 * Built from a component factory; it is both a workflow step and a Runnable whose run() just calls
 * start().
 */
@Component(factory = "TpProductChannelRelearningStepFactory")
public class TpProductChannelRelearningStep extends AbstractGenericLinearWorkflowStep
		implements Runnable, ScanningStep, RelearningStep {

	/**
	 * A scan count event is posted only when the scanned address count is a multiple of this
	 * value.
	 */
	private static final int SCANNING_EVENT_PERIOD = 10;

	/** The DD0 reader service. */
	@Reference
	private DD0ReaderService dd0ReaderService;

	/** the product service. */
	@Reference
	private ProductMemoryService productService;

	/** The known products individual addresses as integers */
	private Set<Integer> knownProductsIndividualAddresses;

	/**
	 * the thread manager for the asynchronous device discovery process on TP
	 */
	private RunnableManager tpDiscoveryManager;

	/** the thread manager component factory */
	@Reference(target = "(component.factory=RunnableManagerFactory)")
	private ComponentFactory runnableManagerFactory;

	/** the relearning runnable component factory */
	@Reference(target = "(component.factory=RelearningTPProductImplFactory)")
	private ComponentFactory runnableFactory;

	/** flag to stop scanning */
	private volatile boolean stopScanning;

	/** flag to stop discovery */
	private volatile boolean stopDiscovery;

	/** flag to know if we have skipped scanning. */
	private volatile boolean isFromSkipScanning;

	/** The thread count. */
	private int threadCount;

	@Override
	@Activate
	protected void activate(final ComponentContext context, final Map<String, Object> properties) {
		super.activate(context, properties);
		// The pool size for the TP manager comes from the activation properties; setThreadCount
		// can change it later.
		threadCount = RunnableManager.getThreadCount(properties);
	}

	@Override
	protected void beforeProcess() {
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/STARTED",
				new HashMap<String, Object>()));
		// All three flags are cleared on every run, so a stop from an earlier run neither ends
		// this scan at once nor turns its end events into CANCELED or SKIPPED.
		stopScanning = false;
		stopDiscovery = false;
		isFromSkipScanning = false;
		// Reloaded from persistence on each run, so products saved by earlier runs are skipped.
		initializeKnownIndividualAddressesSet();
		// A fresh manager per run; afterProcess terminates it.
		tpDiscoveryManager = buildRunnableManager();
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.TP_RELEARNING);
			relearningProgressInfo.setRelearnedProductsCount(0);
			relearningProgressInfo.setScannedProductsCount(0);
			// The total is the size of the inclusive address range: upper bound minus lower bound
			// plus one.
			relearningProgressInfo.setTotalScannedProducts(IndividualAddressConstants.UPPER_BOUND_TP - IndividualAddressConstants.LOWER_BOUND_TP
					+ 1);
		}
	}

	/**
	 * Reuses the set if it exists and fills it with the numeric addresses of all persisted TP
	 * products; repeated addresses collapse into one entry.
	 */
	private void initializeKnownIndividualAddressesSet() {
		if (knownProductsIndividualAddresses == null) {
			knownProductsIndividualAddresses = new HashSet<Integer>();
		} else {
			knownProductsIndividualAddresses.clear();
		}
		final List<Product> knownProducts = productService
				.getProductsFromPersistence(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
		for (final Product p : knownProducts) {
			knownProductsIndividualAddresses.add(p.getIndividualAddress().getAddress());
		}
	}

	@Deactivate
	protected void deactivate() {
		// Drops the set and the manager reference; the next beforeProcess rebuilds both.
		if (knownProductsIndividualAddresses != null) {
			knownProductsIndividualAddresses.clear();
			knownProductsIndividualAddresses = null;
		}
		tpDiscoveryManager = null;
	};

	protected void process(final ListIterator<Product> products) {
		// addresses are scanned in processList instead
	}

	@Override
	protected void processList(final List<Product> list) {
		// The list it receives is ignored; the fixed TP address range is scanned instead.
		processTPAddressRange();
	}

	/**
	 * Builds the runnable manager.
	 * 
	 * @return the runnable manager
	 */
	private RunnableManager buildRunnableManager() {
		// The manager's thread count and a name taken from this class are passed to the factory as
		// component properties.
		final Properties runnableManagerProperties = new Properties();
		RunnableManager.setThreadCount(runnableManagerProperties, threadCount);
		runnableManagerProperties.put("name", getClass().getCanonicalName());
		final RunnableManager runnableManager = (RunnableManager) ServiceUtils.getNewInstanceFromComponentFactory(
				runnableManagerFactory, runnableManagerProperties);
		return runnableManager;
	}

	private void processTPAddressRange() {
		// The loop covers the range inclusively and ends early once stopScanning is set by
		// stopScanning() or stop(); the end event is still posted after the loop.
		for (Integer scannedAddress = IndividualAddressConstants.LOWER_BOUND_TP; scannedAddress <= IndividualAddressConstants.UPPER_BOUND_TP
				&& !stopScanning; scannedAddress++) {
			// The count is one-based: the lower bound gives 1 and the next address 2, so the tenth
			// address posts the first count event.
			sendEventScannedAddressCount(scannedAddress - IndividualAddressConstants.LOWER_BOUND_TP + 1);
			// Addresses held by persisted TP products are skipped without touching the bus.
			if (!isAlreadyKnownAddress(scannedAddress)) {
				readDD0OnIndividualAddressTP(scannedAddress);
			} else {
				logger.debug("IndividualAddress " + scannedAddress + " is already known - escaped from relearning ");
			}
			// End of loop operations
			if (relearningProgressInfo != null) {
				// Updated for known and unknown addresses alike, after the work for that address
				// is done.
				relearningProgressInfo.setScannedProductsCount(scannedAddress - IndividualAddressConstants.LOWER_BOUND_TP + 1);
			}
		}
		sendEventScanFinished();
	}

	private void sendEventScanFinished() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		String topic = null;
		// FINISHED when the loop reached the upper bound; otherwise SKIPPED if stopScanning was
		// called with true, else CANCELED.
		if (!stopScanning) {
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/FINISHED";
		} else {
			if (!isFromSkipScanning) {
				topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/CANCELED";
			} else {
				topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/SKIPPED";
			}
		}
		final Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}

	private void sendEventScannedAddressCount(final int scannedAddressCount) {
		// With a period of 10, counts 10, 20 and 30 post events while counts 1 to 9 do not; if the
		// range size is not a multiple of 10, the last addresses get no count event before the end
		// event.
		if (scannedAddressCount % SCANNING_EVENT_PERIOD == 0) {

			final Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("totalNumberOfAddresses", IndividualAddressConstants.UPPER_BOUND_TP
					- IndividualAddressConstants.LOWER_BOUND_TP + 1);
			properties.put("scannedAddressCount", scannedAddressCount);
			final Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/COUNT",
					properties);
			eventAdmin.postEvent(event);
		}
	}

	private boolean isAlreadyKnownAddress(final int addr) {
		return knownProductsIndividualAddresses.contains(addr);
	}

	private void readDD0OnIndividualAddressTP(final int address) {
		final IndividualAddress indivAddress = new IndividualAddress(address);
		DD0 dd0 = null;
		try {
			// Read DD0
			dd0 = dd0ReaderService.readDD0(indivAddress);
			// If we have a DD0 we can continue the device discovery process
			if (dd0 != null) {
				final TPProductRelearningRunnable incRunnable = getRelearningRunnable(indivAddress);
				// A runnable is built for every address that answers with a DD0, but
				// isKnownProduct is called only when progress info exists, and the runnable is
				// queued only when that call returns true.
				if (relearningProgressInfo != null && incRunnable.isKnownProduct(relearningProgressInfo)) {
					// The TP count and the total count both go up by one per accepted product,
					// before its runnable has run.
					relearningProgressInfo.setRelearnedProductsTpCount(relearningProgressInfo.getRelearnedProductsTpCount() + 1);
					relearningProgressInfo.setTotalRelearnedProducts(relearningProgressInfo.getTotalRelearnedProducts() + 1);
					sendEventProductStarted();
					// We have a DD0, we can ask the execution of the runnable
					tpDiscoveryManager.askForExecution(incRunnable);
				}
			}
		} catch (final DDReaderException e) {
			// A DD0 read failure is logged at debug level as an empty address, and scanning moves
			// on to the next address.
			logger.debug("No product at the individual address " + indivAddress.toString(), e);
		}
	}

	/**
	 * Send event product started.
	 */
	private void sendEventProductStarted() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		final Event event = new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryConstants.NEWDISCOVEREDPRODUCT,
				properties);
		eventAdmin.postEvent(event);
	}

	/**
	 * build a new runnable and get it
	 * 
	 * @param incIndividualAddress
	 *            the individual address
	 * @return the relearning runnable
	 */
	private TPProductRelearningRunnable getRelearningRunnable(final IndividualAddress incIndividualAddress) {
		// The new product starts as KO with only its media type and address set; every runnable
		// gets the same products collection and adds its product to it when it finishes.
		final Product incProduct = new ProductImpl(null, MediaType.TP);
		incProduct.setRelearningState(RelearningState.KO);
		incProduct.setIndividualAddress(incIndividualAddress);
		final Properties productProperties = new Properties();
		productProperties.put("product", incProduct);
		productProperties.put("products", products);
		if (relearningProgressInfo != null) {
			productProperties.put("relearningProgressInfo", relearningProgressInfo);
		}
		return (TPProductRelearningRunnable) ServiceUtils.getNewInstanceFromComponentFactory(runnableFactory, productProperties);
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/RelearningEvent/";
	}

	protected String getServiceDescription() {
		return "Product Relearning Process - Discovery Process";
	}

	@Override
	public void run() {
		start();
	}

	@Override
	public DiscoveryState stop() {
		// Marks the scan as canceled rather than skipped, then stops the pool before the base
		// class stops.
		stopScanning(false);
		stopDiscovery();
		return super.stop();
	}

	/**
	 * Stop discovery.
	 */
	private void stopDiscovery() {
		// stopDiscovery is set only when a manager exists, so a stop before the first
		// beforeProcess does not make afterProcess report CANCELED.
		if (tpDiscoveryManager != null) {
			stopDiscovery = true;
			tpDiscoveryManager.stop();
		}
	}

	/**
	 * Stop scanning
	 * 
	 * @param fromSkip
	 *            that parameter notifies if the cancel order is triggered by
	 *            skip relearn or relearning cancellation. <code>true</code> if
	 *            the scan is stopped by a skip.
	 */
	@Override
	public void stopScanning(final boolean fromSkip) {
		// Only sets flags; the scan loop reads them at its next iteration, so the address in
		// progress is finished first.
		stopScanning = true;
		isFromSkipScanning = fromSkip;
	}

	/**
	 * @return the progressInfo
	 */
	@Override
	public RelearningProgressInfo getProgressInfo() {
		return relearningProgressInfo;
	}

	@Override
	protected void afterProcess() {
		// The pool is terminated before the base class's afterProcess. The end topic depends only
		// on stopDiscovery, so a skip, which stops scanning but not discovery, still reports
		// FINISHED.
		tpDiscoveryManager.terminate();
		super.afterProcess();
		String topic;
		if (!stopDiscovery) {
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/FINISHED";
		} else {
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/CANCELED";
		}
		eventAdmin.postEvent(new Event(topic, new HashMap<String, Object>()));
	}

	/**
	 * Sets the thread count.
	 * 
	 * @param threadCount
	 *            the thread count
	 */
	public void setThreadCount(final int threadCount) {
		// The new count is kept for the manager built by the next beforeProcess and applied at
		// once to the current manager if one exists.
		this.threadCount = threadCount;
		if (tpDiscoveryManager != null) {
			tpDiscoveryManager.setMaxThreadCount(threadCount);
		}
	}

	/**
	 * @param incDd0ReaderService
	 *            the dd0ReaderService to set
	 */
	protected void bindDd0ReaderService(final DD0ReaderService incDd0ReaderService) {
		dd0ReaderService = incDd0ReaderService;
	}

	protected void unbindDd0ReaderService(final DD0ReaderService incDd0ReaderService) {
		// Clears the reference only when it is the instance being unbound, as the other unbind
		// methods do.
		if (dd0ReaderService == incDd0ReaderService) {
			dd0ReaderService = null;
		}
	}

	/**
	 * @param incProductService
	 *            the productService to set
	 */
	protected void bindProductService(final ProductMemoryService incProductService) {
		productService = incProductService;
	}

	protected void unbindProductService(final ProductMemoryService incProductService) {
		if (productService == incProductService) {
			productService = null;
		}
	}

	/**
	 * @param incRunnableManagerFactory
	 *            the runnableManagerFactory to set
	 */
	protected void bindRunnableManagerFactory(final ComponentFactory incRunnableManagerFactory) {
		runnableManagerFactory = incRunnableManagerFactory;
	}

	protected void unbindRunnableManagerFactory(final ComponentFactory incRunnableManagerFactory) {
		if (runnableManagerFactory == incRunnableManagerFactory) {
			runnableManagerFactory = null;
		}
	}

	/**
	 * @param incRunnableFactory
	 *            the runnableFactory to set
	 */
	protected void bindRunnableFactory(final ComponentFactory incRunnableFactory) {
		runnableFactory = incRunnableFactory;
	}

	protected void unbindRunnableFactory(final ComponentFactory incRunnableFactory) {
		if (runnableFactory == incRunnableFactory) {
			runnableFactory = null;
		}
	}
}
