/*
 * Drives periodic product discovery within a time-limited automatic period. activate loads the
 * persisted settings and subscribes to cyclic-discovery events, but does not start any schedule.
 * Enabling, extending the period or changing the period starts a scheduled single-thread executor.
 * Each scheduled run hands a reusable discovery worker to the product ServiceExecutor. A timer
 * notification ends the automatic period; the next scheduled run then sees that and shuts the
 * schedule down. Completion events remove the worker from the ServiceExecutor and record the date.
 * The enabled flag, the period flag and cyclicDiscoveryService form the state that every method
 * consults.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.dao.cyclicdiscovery.CyclicDiscoveryDAO;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.product.CyclicDiscoveryConfiguration;
import com.welvera.easy.services.product.CyclicDiscoveryManager;
import com.welvera.easy.services.product.ProductDiscoveryWorker;
import com.welvera.easy.services.product.utils.ServiceExecutor;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.services.ServiceUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(CyclicDiscoveryManager.class)
public class CyclicDiscoveryManagerImpl extends AbstractAsyncEventHandler implements TimerListener, CyclicDiscoveryManager {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 1200000 ms is 20 minutes: the length of the automatic period given to the timer. It is
	 * separate from cyclicDiscoveryPeriod, which spaces the runs.
	 */
	private static final long CYCLIC_DISCOVERY_EXECUTION_PERIOD = 1200000L;
	// identifies timer events in runtime timer listening for timeouts of cyclic discovery period
	private static final int CYCLIC_DISCOVERY_LISTENER_EVENT_ID = 1000;
	/**
	 * The first run of each new schedule starts one minute after scheduling.
	 */
	private static final long INITIAL_DELAY = 60000; // 1 min

	@Reference
	private CyclicDiscoveryDAO cyclicDiscoveryDAO;
	@Reference
	private ServiceExecutor productExecutorService;
	@Reference(name = "referenceDiscovery", target = "(component.factory=productDiscoveryWorker)")
	private ComponentFactory productDiscoveryWorkerFactory;
	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private ProductDiscoveryAdmin serialNumberDiscoveryService;
	@Reference
	private Timer timer;
	private ServiceRegistration registerService;

	/**
	 * Null whenever no schedule exists; every reschedule builds a new pool after the old one has
	 * been shut down.
	 */
	private ScheduledExecutorService cyclicDiscoveryService;
	/**
	 * Created on the first scheduled run and reused afterwards; completion events remove it from
	 * the ServiceExecutor but the field keeps the instance.
	 */
	private ProductDiscoveryWorker productCyclicDiscoveryWorker;
	private DateTime lastCyclicDiscoveryDate = null;
	/**
	 * True from activateOrExtendAutomaticCyclicDiscoveryPeriod until the timer fires, clean runs
	 * or discovery is disabled; the scheduled runnable checks it on each run.
	 */
	private boolean automaticCyclicDiscoveryPeriodInProgress = false;
	private boolean isCyclicDiscoveryEnabled = false;
	private Long cyclicDiscoveryPeriod = null;
	private Runnable cyclicDiscoveryRunnable;

	@Activate
	protected void activate(final BundleContext bc) {
		CyclicDiscoveryConfiguration configuration = cyclicDiscoveryDAO.find();
		// With no stored configuration, discovery starts disabled with a 600000 ms (10 minute)
		// period.
		isCyclicDiscoveryEnabled = configuration == null ? false : configuration.isEnableCyclicDiscovery();
		cyclicDiscoveryPeriod = configuration == null ? 600000L : configuration.getCyclicDiscoveryPeriod();
		if (registerService == null) {
			Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
			String[] topics = { "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/*" };
			dict.put(EventConstants.EVENT_TOPIC, topics);
			registerService = bc.registerService(EventHandler.class.getName(), this, dict);
		}
		// Must be set before any scheduling, because scheduleCyclicDiscovery submits this field.
		cyclicDiscoveryRunnable = getCyclicDiscoveryRunnable();
	}

	protected Runnable getCyclicDiscoveryRunnable() {
		return new Runnable() {
			@Override
			public void run() {

				if (!isCyclicDiscoveryEnabled) {
					return;
				}

				if (!automaticCyclicDiscoveryPeriodInProgress) {
					// 20min timeout is reached but the method has not been stopped => should not occur
					logger.error("Automatic cyclic discovery period is closed. No cyclic discovery process will be launched.");
					// After this, cyclicDiscoveryService is null, so the next
					// activateOrExtendAutomaticCyclicDiscoveryPeriod call builds a new schedule.
					stopCyclicDiscoveryService();
					return;
				}

				if (productCyclicDiscoveryWorker == null) {
					productCyclicDiscoveryWorker = getProductDiscoveryWorker(true);
				}
				// The same worker instance is started again on every later run.
				productExecutorService.start(productCyclicDiscoveryWorker);
			}
		};
	}

	@Deactivate
	protected void deactivate() {
		// Stops the schedule before withdrawing the event subscription.
		clean();
		if (registerService != null) {
			registerService.unregister();
			registerService = null;
		}
	}

	@Override
	public void clean() {
		// Ends the period and waits up to 2 seconds for the schedule thread; the enabled flag and
		// the persisted settings stay as they are.
		finishedAutomaticCyclicDiscoveryPeriod();
		releaseCyclicDiscoveryService();
	}

	@Override
	public synchronized void setCyclicDiscoveryPeriod(Long cyclicDiscoveryPeriod) throws ProductException {
		try {
			cyclicDiscoveryDAO.updateDiscoveryPeriod(cyclicDiscoveryPeriod);
		}
		catch (PersistenceException e) {
			throw new ProductException(e.getMessage(), e, ProductExceptionCode.BUNDLE_ERROR);
		}
		if (cyclicDiscoveryService != null) {
			cyclicDiscoveryService.shutdownNow();
			cyclicDiscoveryService = null;
		}

		this.cyclicDiscoveryPeriod = cyclicDiscoveryPeriod;

		scheduleCyclicDiscovery();
		// Posts UPDATED, a topic doHandleEvent ignores.
		sendEventUpdateCyclicDiscovery();
	}

	private void sendEventUpdateCyclicDiscovery() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("cyclic.discovery.activate", isCyclicDiscoveryEnabled);
		Event event = new Event("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED", properties);
		eventAdmin.postEvent(event);
	}

	@Override
	public void disableCyclicDiscovery() throws ProductException {

		try {
			cyclicDiscoveryDAO.enableCyclicDiscovery(false);
		}
		catch (PersistenceException e) {
			throw new ProductException(e.getMessage(), e, ProductExceptionCode.BUNDLE_ERROR);
		}

		// Cleared before the schedule stops, so a run already under way returns at its enabled
		// check.
		isCyclicDiscoveryEnabled = false;
		finishedAutomaticCyclicDiscoveryPeriod();
		stopCyclicDiscoveryService();
		sendEventUpdateCyclicDiscovery();
	}

	@Override
	public void enableCyclicDiscovery() throws ProductException {
		try {
			cyclicDiscoveryDAO.enableCyclicDiscovery(true);
		}
		catch (PersistenceException e) {
			throw new ProductException(e.getMessage(), e, ProductExceptionCode.BUNDLE_ERROR);
		}

		// Drops any existing schedule so that activateOrExtend, which only schedules when the
		// field is null, starts one with the current period.
		stopCyclicDiscoveryService();
		isCyclicDiscoveryEnabled = true;
		activateOrExtendAutomaticCyclicDiscoveryPeriod();
		sendEventUpdateCyclicDiscovery();
	}

	@Override
	public Long getCyclicDiscoveryPeriod() {
		return cyclicDiscoveryPeriod;
	}

	@Override
	public boolean isCyclicDiscoveryEnabled() {
		return isCyclicDiscoveryEnabled;
	}

	@Override
	public void activateOrExtendAutomaticCyclicDiscoveryPeriod() {

		// When disabled, no period starts and no timer listener is added.
		if (!isCyclicDiscoveryEnabled) {
			return;
		}

		automaticCyclicDiscoveryPeriodInProgress = true;

		if (timer != null) {
			// Registers for the 20-minute end-of-period notification, identified by
			// CYCLIC_DISCOVERY_LISTENER_EVENT_ID and delivered to timer(int).
			timer.addNotifyListener(this, 1, 2, CYCLIC_DISCOVERY_EXECUTION_PERIOD, CYCLIC_DISCOVERY_LISTENER_EVENT_ID);
		}

		// An existing schedule is kept, so extending the period does not restart the one-minute
		// initial delay.
		if (cyclicDiscoveryService == null) {
			scheduleCyclicDiscovery();
		}

	}

	@Override
	public DateTime getLastCyclicDiscoveryDate() {
		return lastCyclicDiscoveryDate;
	}

	@Override
	public void doHandleEvent(final Event event) {
		final String eventTopic = event.getTopic();
		// STARTED, UPDATED and AUTOMATIC_PERIOD_ENDED are ignored. Any other subtopic removes the
		// worker and records the date.
		if (!"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED".equals(eventTopic) &&
				!"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED".equals(eventTopic) &&
				!"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/AUTOMATIC_PERIOD_ENDED".equals(eventTopic)) {
			// The field still holds the worker after removal; the next scheduled run starts that
			// same instance again.
			productExecutorService.remove(productCyclicDiscoveryWorker);
			lastCyclicDiscoveryDate = new DateTime();
		}
	}

	private ProductDiscoveryWorker getProductDiscoveryWorker(final boolean isCyclicDiscovery) {
		final Properties factoryProps = new Properties();
		// Marks the new worker as cyclic through its factory properties.
		factoryProps.put("isCyclicDiscovery", isCyclicDiscovery);
		final ProductDiscoveryWorker newInstance = (ProductDiscoveryWorker) ServiceUtils.getNewInstanceFromComponentFactory(
				productDiscoveryWorkerFactory,
				factoryProps);
		return newInstance;
	}

	private void finishedAutomaticCyclicDiscoveryPeriod() {

		if (timer != null) {
			timer.removeListener(this, CYCLIC_DISCOVERY_LISTENER_EVENT_ID);
		}

		automaticCyclicDiscoveryPeriodInProgress = false;
	}

	private void scheduleCyclicDiscovery() {

		if (!isCyclicDiscoveryEnabled) {
			return;
		}

		// Example: a period of 300000 runs discovery one minute after scheduling and then every 5
		// minutes; a period of 0 creates no executor.
		if (cyclicDiscoveryPeriod != null && cyclicDiscoveryPeriod > 0) {
			cyclicDiscoveryService = Executors.newScheduledThreadPool(1);
			// With a fixed delay, each gap is measured from the end of the runnable, which only
			// passes the worker to productExecutorService.
			cyclicDiscoveryService.scheduleWithFixedDelay(cyclicDiscoveryRunnable, INITIAL_DELAY, cyclicDiscoveryPeriod,
					TimeUnit.MILLISECONDS);
		}

	}

	public DateTime getLastDiscoveryDate() {
		// Comes from the serial-number discovery service, not from lastCyclicDiscoveryDate.
		return serialNumberDiscoveryService.getLastDiscoveryDate();
	}

	private void stopCyclicDiscoveryService() {
		if (cyclicDiscoveryService != null) {
			cyclicDiscoveryService.shutdownNow();
			cyclicDiscoveryService = null;
		}
	}

	@Override
	public void timer(final int timerEventType) {

		// Only the id registered in activateOrExtendAutomaticCyclicDiscoveryPeriod is handled.
		// Ending the period here makes the next scheduled run shut the schedule down.
		if (timerEventType == CYCLIC_DISCOVERY_LISTENER_EVENT_ID) {
			finishedAutomaticCyclicDiscoveryPeriod();
			// send event to UI to warn that automatic cyclic discovery period is finished
			eventAdmin.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/AUTOMATIC_PERIOD_ENDED", (Map) null));
		}
	}

	private void releaseCyclicDiscoveryService() {

		if (cyclicDiscoveryService != null) {
			cyclicDiscoveryService.shutdownNow();
			try {
				// Waits at most 2 seconds, and the field is cleared whether or not the thread has
				// ended.
				cyclicDiscoveryService.awaitTermination(2, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				logger.error("Error during termination of cyclicDiscoveryProcess", e);
			}
			cyclicDiscoveryService = null;
		}
	}

	protected void bindCyclicDiscoveryDAO(CyclicDiscoveryDAO cyclicDiscoveryDAO) {
		this.cyclicDiscoveryDAO = cyclicDiscoveryDAO;
	}

	/**
	 * Each unbind clears its field only if the departing service is the one bound, so a
	 * replacement bound first is kept.
	 */
	protected void unbindCyclicDiscoveryDAO(CyclicDiscoveryDAO cyclicDiscoveryDAO) {
		if (this.cyclicDiscoveryDAO == cyclicDiscoveryDAO) {
			this.cyclicDiscoveryDAO = null;
		}
	}

	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	protected void unbindProductExecutorService(ServiceExecutor productExecutorService) {
		if (this.productExecutorService == productExecutorService) {
			this.productExecutorService = null;
		}
	}

	protected void bindReferenceDiscovery(ComponentFactory productDiscoveryWorkerFactory) {
		this.productDiscoveryWorkerFactory = productDiscoveryWorkerFactory;
	}

	protected void unbindReferenceDiscovery(ComponentFactory productDiscoveryWorkerFactory) {
		if (this.productDiscoveryWorkerFactory == productDiscoveryWorkerFactory) {
			this.productDiscoveryWorkerFactory = null;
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

	protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		this.serialNumberDiscoveryService = serialNumberDiscoveryService;
	}

	protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		if (this.serialNumberDiscoveryService == serialNumberDiscoveryService) {
			this.serialNumberDiscoveryService = null;
		}
	}

	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

}
