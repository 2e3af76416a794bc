/*
 * Discovers products through a fixed sequence of steps and reports the run over the OSGi
 * EventAdmin. activate fills an ordered map: the injected serial-number service comes first,
 * followed by five step components created from component factories, each paired with a Callable.
 * run walks that map in insertion order, calling start on each step and then its Callable. It
 * posts a step-finished event after each step, plus a started, canceled, failed or finished event
 * for the whole run. stop, getState and finishDiscovery read or move the shared state field, and
 * run uses that field to ignore a call made while a run is in progress.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.exception.AbstractDiscoveryException;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.AddressDiscoveryService;
import com.welvera.easy.services.address.DeviceDescriptionDiscoveryService;
import com.welvera.easy.services.address.PreconfigurationService;
import com.welvera.easy.services.address.RfProductsDiscoveryService;
import com.welvera.easy.services.product.ProductDiscoveryWorker;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.ReadyMultiModeService;
import com.welvera.easy.services.product.utils.AbstractExclusiveProductOperation;
import com.welvera.easy.services.product.utils.FinishedDiscoveryEventMapBuilder;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.product.workflow.impl.AddressStepCallableImpl;
import com.welvera.easy.services.product.workflow.impl.DD2StepCallableImpl;
import com.welvera.easy.services.product.workflow.impl.PreconfigurationStepCallableImpl;
import com.welvera.easy.services.product.workflow.impl.RfStepCallableImpl;
import com.welvera.easy.services.product.workflow.impl.SerialNumberStepCallableImpl;
import com.welvera.easy.services.product.workflow.impl.VersionStepCallableImpl;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.easy.services.version.ProductVersionNumberStep;
import com.welvera.easy.services.workflow.LinearWorkflowStep;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.services.ServiceUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class is responsible for Discovery of the Products on the Bus.
 * 
 * The Discovery is a workflow of steps (details can be found in
 * {@link ProductDiscoveryWorkerImpl#run()}). Each step is a
 * {@link LinearWorkflowStep}, which can be started and stopped, together with
 * a {@link Callable} that executes the step's work and throws an Exception if
 * an error occurred.
 * 
 * <p/>
 * 
 * The steps are kept in a LinkedHashMap of {@link LinearWorkflowStep} and their
 * corresponding {@link Callable}. The order of insertion is the order of
 * execution.
 */
@Component(factory = "productDiscoveryWorker")
public class ProductDiscoveryWorkerImpl extends AbstractExclusiveProductOperation implements ProductDiscoveryWorker {

	/**
	 * Topic posted after every successful step, with the step's class name under "product.step".
	 * Unlike the run-level topics, initEvents does not switch it for cyclic discovery.
	 */
	private static final String PRODUCT_KNXNG_SERVICES_PRODUCT_EVENT_STEPFINISHED = "com/welvera/knxng/services/product/ProductEvent/STEPFINISHED";

	Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ProductDiscoveryAdmin serialNumberDiscoveryService;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ProductMemoryService productMemoryService;

	@Reference(target = "(component.factory=addressDiscoveryService)")
	private ComponentFactory addressDiscoveryStepFactory;
	
	@Reference(target = "(component.factory=RfProductsDiscoveryServiceFactory)")
	private ComponentFactory rfProductsDiscoveryServiceFactory;

	@Reference(target = "(component.factory=DD2DiscoveryStepFactory)")
	private ComponentFactory dd2DiscoveryStepImplFactory;

	@Reference(target = "(component.factory=ProductVersionNumberStepFactory)")
	private ComponentFactory productVersionNumberStepImplFactory;
	
	@Reference(target = "(component.factory=preconfigurationService)")
	private ComponentFactory  preconfigurationServiceImplFactory;


	@Reference
	private ProductFactory productFactory;
	
	/**
	 * Set by stop and read only at the top of each loop pass in run. A step that is already
	 * executing is not interrupted by this flag; stop reaches it through currentStep instead.
	 */
	private boolean haltEverything = false;
	/**
	 * a {@link LinkedHashMap} of Commands and Callables ensures an order of
	 * Execution.
	 */
	private Map<LinearWorkflowStep, Callable<Collection<Product>>> steps = new LinkedHashMap<LinearWorkflowStep, Callable<Collection<Product>>>();
	/**
	 * The step whose start and Callable are in progress. It is null before the first run and after
	 * a run finishes, fails or is canceled, which lets stop and getDiscoveryProgressInfo tell
	 * whether a step is active.
	 */
	private LinearWorkflowStep currentStep;

	/**
	 * activate places this same instance in the step configuration and hands it to the
	 * serial-number callable. run clears it at the start of every run and reads it afterwards to
	 * flag, persist and report products.
	 */
	private Collection<Product> products = initProductComparator();

	/**
	 * Created in activate and cleared by run. getDiscoveryProgressInfo returns it when no
	 * DiscoveryStep is active.
	 */
	private DiscoveryProgressInfo discoveryProgressInfo;
	private DiscoveryState state = DiscoveryState.IDLE;
	/**
	 * Taken from the "isCyclicDiscovery" component property; it decides which event topics
	 * initEvents assigns.
	 */
	private boolean isCyclicDiscovery = false;
	
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		haltEverything = false;
		// A missing properties map, or a value that is not a Boolean, leaves the worker in
		// non-cyclic mode.
		boolean isCyclicDiscoveryFromProperties = false;
		if (properties != null) {
			Object isCyclicDiscoveryProp = properties.get("isCyclicDiscovery");
			if(isCyclicDiscoveryProp instanceof Boolean){
				isCyclicDiscoveryFromProperties = ((Boolean)isCyclicDiscoveryProp).booleanValue();
			}
		}
		// This must be assigned before initEvents runs, because initEvents reads it to pick the
		// cyclic or the regular topics.
		isCyclicDiscovery = isCyclicDiscoveryFromProperties;
		
		BundleContext bc = componentContext.getBundleContext();
		initEvents();
		Properties discoveryProperties = new Properties();
		// One configuration object is shared by every factory-created step. It carries the
		// worker's products collection, its progress info and the cyclic flag.
		discoveryProperties.put("Products", products);
		discoveryProgressInfo = new DiscoveryProgressInfo();
		discoveryProperties.put("discoveryInfo", discoveryProgressInfo);
		discoveryProperties.put("isCyclicDiscovery", isCyclicDiscoveryFromProperties);
		// The serial-number step is inserted first, so it executes first. It uses the injected
		// service directly rather than a factory, and its callable gets the products collection
		// and the ProductFactory.
		steps.put(serialNumberDiscoveryService,  new SerialNumberStepCallableImpl(bc, serialNumberDiscoveryService, products, productFactory) );

		// These must be instantiated at runtime here in this class. Because the Products needs to be injected into the commands
		AddressDiscoveryService addressDiscoveryService = (AddressDiscoveryService) ServiceUtils.getNewInstanceFromComponentFactory(addressDiscoveryStepFactory, discoveryProperties);
		steps.put(addressDiscoveryService, new AddressStepCallableImpl(bc, addressDiscoveryService));

		RfProductsDiscoveryService rfProductsDiscoveryService = (RfProductsDiscoveryService) ServiceUtils.getNewInstanceFromComponentFactory(rfProductsDiscoveryServiceFactory, discoveryProperties);
		steps.put(rfProductsDiscoveryService, new RfStepCallableImpl(bc, rfProductsDiscoveryService));

		DeviceDescriptionDiscoveryService deviceDescriptionDiscoveryService = (DeviceDescriptionDiscoveryService) ServiceUtils
				.getNewInstanceFromComponentFactory(dd2DiscoveryStepImplFactory, discoveryProperties);
		steps.put(deviceDescriptionDiscoveryService, new DD2StepCallableImpl(bc, deviceDescriptionDiscoveryService));
		
		
		ProductVersionNumberStep productVersionNumberServiceImpl = (ProductVersionNumberStep) ServiceUtils.getNewInstanceFromComponentFactory(productVersionNumberStepImplFactory,
				discoveryProperties);
		steps.put(productVersionNumberServiceImpl, new VersionStepCallableImpl(bc, productVersionNumberServiceImpl));

		// Preconfiguration is added last, so it runs after the other steps
		PreconfigurationService preconfigurationService = (PreconfigurationService) ServiceUtils
				.getNewInstanceFromComponentFactory(preconfigurationServiceImplFactory, discoveryProperties);
		steps.put(preconfigurationService, new PreconfigurationStepCallableImpl(bc, preconfigurationService));

	}
	
	private void initEvents() {
		if (isCyclicDiscovery) {
			startedEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED";
			canceledEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED";
			failedEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED";
			finishedEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED";
		}
	}

	/**
	 * Runs the steps in insertion order. The worker ends FINISHED after all steps, FAILED when a
	 * step throws an exception, and returns with a canceled event when stop() was
	 * seen between steps. A call while RUNNING returns at once, while a call in FINISHED or FAILED
	 * starts a new run.
	 */
	@Override
	@SuppressWarnings("boxing")
	public void run() {
		// This is evaluated before the RUNNING check. It is true only when persistence already
		// holds products; for example, rediscovering a populated installation marks every product
		// found as new, while an empty or null result leaves them unflagged.
		boolean flagProductAsNew = !CollectionUtils.isNullOrEmpty(productMemoryService.getProductsFromPersistence(null));
		haltEverything = false;
		// A repeated call while RUNNING returns without touching products or posting events.
		// FAILED, FINISHED and IDLE all fall through and start a fresh run.
		if (state == DiscoveryState.RUNNING) {
			return;
		}
		state = DiscoveryState.RUNNING;
		logger.debug("run Discovery worker");
		// Removes products and progress from the previous run, so the finished event lists only
		// this run's products as new.
		products.clear();
		discoveryProgressInfo.clear();
		eventAdmin.postEvent(new Event(startedEventTopic, (Map) null));
		// Becomes true once the device-description step has completed, and stays true for the
		// remaining steps; see updateproductIfNeeded.
		boolean updateProducts = false;
		for (Entry<LinearWorkflowStep, Callable<Collection<Product>>> step : steps.entrySet()) {
			// Cancellation is seen only between steps. A stop during the last step lets the loop
			// end normally, so the run still posts the finished event and sets FINISHED.
			if (haltEverything) {
				currentStep = null;
				eventAdmin.postEvent(new Event(canceledEventTopic, (Map) null));
				return;
			}
			currentStep = step.getKey();
			try {
				logger.debug("start step {}", currentStep.getClass());
				currentStep.start();
				logger.debug("call step {}", currentStep.getClass());
				// The Callable's return value is ignored; steps report through the shared products
				// collection. Any exception aborts the remaining steps.
				step.getValue().call();
			} catch (AbstractDiscoveryException ex) {
				// Discovery exceptions carry a code, which is posted as the "errorCode" event
				// property so listeners can tell failures apart.
				state = DiscoveryState.FAILED;
				final Map<String, String> params = new HashMap<String, String>();
				params.put("errorCode", ex.getExceptionCode().toString());
				eventAdmin.postEvent(new Event(failedEventTopic, params));
				logger.error("Error calling step {}, aborting the process.", currentStep.getClass(), ex);
				currentStep = null;
				return;
			} catch (Exception e) {
				// For any other exception the step and the worker are marked FAILED and a failed
				// event without an error code is posted.
				currentStep.setState(DiscoveryState.FAILED);
				state = DiscoveryState.FAILED;
				eventAdmin.postEvent(new Event(failedEventTopic, (Map) null));
				logger.error("Unknown error calling step {}, aborting the discovery.", currentStep.getClass(), e);
				currentStep = null;
				return;
			}
			logger.debug("update products step {}",currentStep.getClass());
			logger.debug("products size {}", products.size());
			// Persists products after this step if the device-description step has completed by
			// now.
			updateProducts = updateproductIfNeeded(updateProducts, step);
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("product.step", currentStep.getClass().getName());
			eventAdmin.postEvent(new Event(PRODUCT_KNXNG_SERVICES_PRODUCT_EVENT_STEPFINISHED, params));

		}
		// Runs only when every step has completed without cancellation or failure.
		flagNewProductsIfNeeded(flagProductAsNew);

		readyMultiModeService.forceConvertToReadyMode();
		currentStep = null;
		// The finished event carries this run's products as the new ones and the full persisted
		// set, re-read after the updates above, as all products.
		FinishedDiscoveryEventMapBuilder finishedDiscoveryEventMapBuilder = new FinishedDiscoveryEventMapBuilder(channelDAO);
		finishedDiscoveryEventMapBuilder.withNewProducts(products);
		finishedDiscoveryEventMapBuilder.withAllProducts(productMemoryService.getProductsFromPersistence(null));
		eventAdmin.postEvent(new Event(finishedEventTopic, finishedDiscoveryEventMapBuilder.build()));
		// FINISHED persists until finishDiscovery returns the worker to IDLE, or until the next
		// run replaces it.
		state = DiscoveryState.FINISHED;
		logger.debug("end Discovery worker");
	}

	/**
	 * Returns the updated flag, which run feeds back in on the next step. With the order set in
	 * activate (serial, address, RF, device description, version, preconfiguration), products are
	 * persisted after the last three steps and never after the first three.
	 */
	private boolean updateproductIfNeeded(boolean _updateProducts, final Entry<LinearWorkflowStep, Callable<Collection<Product>>> step) {
		boolean updateProducts = _updateProducts;
		if (step.getKey() instanceof DeviceDescriptionDiscoveryService || updateProducts) {
			updateProducts = true;
			productMemoryService.updateDiscoveredProducts(products);
		}
		return updateProducts;
	}

	/**
	 * Sets the new flag on this run's products and writes them back, so the flag reaches the
	 * memory service before the finished event reads persistence.
	 */
	private void flagNewProductsIfNeeded(final boolean flagProductAsNew) {
		if (flagProductAsNew) {
			flagProductsAsNew(products);
			productMemoryService.updateDiscoveredProducts(products);
		}
	}

	private void flagProductsAsNew(final Collection<Product> productsToFlag) {
		for (final Product p : productsToFlag) {
			p.setNew(true);
		}
	}

	/**
	 * Acts only while RUNNING. It raises the halt flag, asks the active step to stop and sets IDLE
	 * at once, so getState reports IDLE while run is still leaving its loop. A later run call
	 * therefore starts a new run.
	 */
	@Override
	public void stop() {
		if (state == DiscoveryState.RUNNING) {
			haltEverything = true;
			if (currentStep != null) {
				currentStep.stop();
			}
			state = DiscoveryState.IDLE;
		}
	}

	@Override
	public DiscoveryState getState() {
		return state;
	}

	/**
	 * Products are keyed by the string form of their serial number, so a second product with the
	 * same serial string is not added. Every product needs a non-null serial number, because
	 * getSerialNumber().toString() is called for each comparison.
	 */
	private Set<Product> initProductComparator() {
		return new TreeSet<Product>(new Comparator<Product>() {

			@Override
			public int compare(final Product o1, final Product o2) {
				return o1.getSerialNumber().toString().compareTo(o2.getSerialNumber().toString());

			}
		});

	}

	/**
	 * While a DiscoveryStep is active, this returns that step's own progress object. Otherwise it
	 * returns the worker's shared info with its step cleared.
	 */
	@Override
	public DiscoveryProgressInfo getDiscoveryProgressInfo() {
		if (currentStep instanceof DiscoveryStep) {
			return ((DiscoveryStep) currentStep).getProgressInfo();
		}
		this.discoveryProgressInfo.setDiscoveryStep(null);
		return this.discoveryProgressInfo;
	}

	/**
	 * Only FINISHED is reset to IDLE; a FAILED state is left as it is.
	 */
	@Override
	public void finishDiscovery() {
		if (DiscoveryState.FINISHED.equals(state)) {
			state = DiscoveryState.IDLE;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Each unbind clears the field only if it still holds the instance being removed, so a late
	 * unbind of a replaced service does not wipe out a newer binding.
	 */
	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin)
			this.eventAdmin = null;
	}

	protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		this.serialNumberDiscoveryService = serialNumberDiscoveryService;
	}

	protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin admin) {
		if (this.serialNumberDiscoveryService == admin)
			this.serialNumberDiscoveryService = null;
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao)
			this.channelDAO = null;
	}
	
	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}

	protected void unbindProductMemoryService(ProductMemoryService service) {
		if (this.productMemoryService == service)
			this.productMemoryService = null;
	}

	protected void bindAddressDiscoveryStepFactory(ComponentFactory addressDiscoveryStepFactory) {
		this.addressDiscoveryStepFactory = addressDiscoveryStepFactory;
	}

	protected void unbindAddressDiscoveryStepFactory(ComponentFactory factory) {
		if (this.addressDiscoveryStepFactory == factory)
			this.addressDiscoveryStepFactory = null;
	}

	protected void bindRfProductsDiscoveryServiceFactory(ComponentFactory rfProductsDiscoveryServiceFactory) {
		this.rfProductsDiscoveryServiceFactory = rfProductsDiscoveryServiceFactory;
	}

	protected void unbindRfProductsDiscoveryServiceFactory(ComponentFactory factory) {
		if (this.rfProductsDiscoveryServiceFactory == factory)
			this.rfProductsDiscoveryServiceFactory = null;
	}

	protected void bindDd2DiscoveryStepImplFactory(ComponentFactory dd2DiscoveryStepImplFactory) {
		this.dd2DiscoveryStepImplFactory = dd2DiscoveryStepImplFactory;
	}

	protected void unbindDd2DiscoveryStepImplFactory(ComponentFactory factory) {
		if (this.dd2DiscoveryStepImplFactory == factory)
			this.dd2DiscoveryStepImplFactory = null;
	}
	
	protected void bindProductVersionNumberStepImplFactory(ComponentFactory productVersionNumberStepImplFactory) {
		this.productVersionNumberStepImplFactory = productVersionNumberStepImplFactory;
	}

	protected void unbindProductVersionNumberStepImplFactory(ComponentFactory factory) {
		if (this.productVersionNumberStepImplFactory == factory)
			this.productVersionNumberStepImplFactory = null;
	}
	
	protected void bindPreconfigurationServiceImplFactory(ComponentFactory preconfigurationServiceImplFactory) {
		this.preconfigurationServiceImplFactory = preconfigurationServiceImplFactory;
	}

	protected void unbindPreconfigurationServiceImplFactory(ComponentFactory factory) {
		if (this.preconfigurationServiceImplFactory == factory)
			this.preconfigurationServiceImplFactory = null;
	}

	protected void bindProductFactory(ProductFactory productFactory) {
		this.productFactory = productFactory;
	}

	protected void unbindProductFactory(ProductFactory factory) {
		if (this.productFactory == factory)
			this.productFactory = null;
	}
	
	protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
		this.readyMultiModeService = readyMultiModeService;
	}

	protected void unbindReadyMultiModeService(ReadyMultiModeService service) {
		if (this.readyMultiModeService == service)
			this.readyMultiModeService = null;
	}
	/**
	 * Used once per successful run, after new products are flagged and before the finished event
	 * is posted.
	 */
	@Reference
	private ReadyMultiModeService readyMultiModeService;
	/**
	 * These are the defaults for non-cyclic discovery; initEvents replaces them with the cyclic
	 * topics when cyclic discovery is enabled.
	 */
	private String startedEventTopic ="com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED";
	private String canceledEventTopic="com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED";
	private String failedEventTopic="com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED";
	private String finishedEventTopic="com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED";

}
