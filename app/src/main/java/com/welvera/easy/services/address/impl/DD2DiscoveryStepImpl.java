/*
 * Reads the device description (DD2) of every product in the workflow's list, keeps only those
 * whose profile is FEC or SEC as wrapped products, and starts asynchronous channel creation for
 * the ones that pass the duplicate check. Completion rests on two shared fields: allProductsDD2Ed,
 * false while the reading loop runs, and productsWithChannelCreation, which holds each product id
 * from just before its channel creation is launched until its channel ADDED event arrives. The
 * event handler is registered in beforeProcess, and each ADDED event goes through doHandleEvent,
 * which updates progress and calls sendFinishDD2. Once both conditions hold, sendFinishDD2 posts
 * the FINISHED event and unregisters the handler.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.common.DiscoveryStepEnum;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.product.FecProduct;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.SecProduct;
import com.welvera.easy.services.address.DD2Utils;
import com.welvera.easy.services.address.DeviceDescriptionDiscoveryService;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.ProductManager;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.easy.services.product.utils.ParticularDuplicatedProductsHelper;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.osgi.fw.utils.services.ServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to perform :<br>
 * - reading of DD2s of all products <br>
 * - treatment for channel creation for all products (from catalog)<br>
 * Registers an event handler so that each time channels are added for a
 * product the method doHandleEvent is called<br>
 * */
@Component(factory = "DD2DiscoveryStepFactory")
public class DD2DiscoveryStepImpl extends AbstractGenericLinearWorkflowStep
		implements DeviceDescriptionDiscoveryService {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Ids still waiting for their ADDED event; processList replaces it with a new list each run,
	 * and adds, removals and the finish check synchronize on this instance.
	 */
	private volatile List<Long> productsWithChannelCreation = new ArrayList<Long>();

	/**
	 * Stays true between runs; processList clears it before reading so a finish check made
	 * mid-read fails even if the pending list is briefly empty.
	 */
	private volatile boolean allProductsDD2Ed = true;

	/**
	 * Null before the first beforeProcess and again after sendFinishDD2 unregisters it.
	 */
	private ServiceRegistration eventRegistration;
	
	@Reference
	private CatalogService catalogService;
	/**
	 * Start of processList, used only for the elapsed-milliseconds log in sendFinishDD2.
	 */
	private DateTime time;
	@Reference
	private ProductKnxService productKnxService;
	@Reference
	private ParticularDuplicatedProductsHelper duplicateProductsUtils;

	@Reference
	private ProductChannelsCreator productChannelsCreator;

	/**
	 * Running totals summed from ADDED event properties; beforeProcess resets both so each run
	 * counts from zero.
	 */
	private Integer newInputsCount = 0;
	
	private Integer newOutputsCount = 0;
	
	/**
	 * Set from the activation properties; when true the STARTED event is not sent.
	 */
	private boolean isCyclicDiscovery = false;

	/**
	 * Subscribes only to the channel ADDED topic. The registration is kept so sendFinishDD2, or the
	 * next run, can unregister it.
	 */
	private ServiceRegistration registerEventHandling(BundleContext bc) {
		Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
		String[] topics = { "com/welvera/knxng/services/channels/ChannelEvent/ADDED" };
		// Event Admin routes events to a handler by this event.topics property.
		dict.put("event.topics", topics);
		return bc.registerService(EventHandler.class.getName(), new DD2DiscoveryStepEventHandler(this), dict);
	}

	protected void beforeProcess() {
		super.beforeProcess();
		// The handler has to exist before any asynchronous channel creation starts. Otherwise an
		// ADDED event could go unheard and its id would stay in productsWithChannelCreation. A run
		// that finds no product never reaches sendFinishDD2, so its registration ends here.
		if (eventRegistration != null) {
			eventRegistration.unregister();
		}
		eventRegistration = registerEventHandling(bc);
		// Progress info may be absent, so every update is guarded; the processed count restarts at
		// 0 for the new run.
		if (getProgressInfo() != null) {
			getProgressInfo().setDiscoveryStep(DiscoveryStepEnum.CHANNELS_CREATION);
			getProgressInfo().setProcessedProductsCount(0);
		}
		newInputsCount = 0;
		newOutputsCount = 0;
	}

	protected String getServiceDescription() {
		return "DD Discovery";
	}
	
	protected String getEventPrefix() {
		return "com/hager/knxng/services/product/DD2Event/";
	}

	
	/**
	 * Per-item hook left empty; a run's work happens in processList over the whole list.
	 */
	protected void process(ListIterator<Product> it) {
		// nothing
	}
	
	@Override
	protected void processList(List<Product> products) {
		// STARTED goes out before any DD2 is read, unless this is a cyclic discovery.
		sendStartDD2();
		time = DateTime.now();
		allProductsDD2Ed = false;
		logger.debug("allProductsDD2Ed {}", allProductsDD2Ed);
		// A fresh list drops any ids left over from an earlier run.
		productsWithChannelCreation = new ArrayList<>();

		Collection<Product> productsDD2ed = this.getDD2Products();

		// replace the list with the products whose DD2 gives a fec or sec profile
		this.products.clear();
		this.products.addAll(productsDD2ed);
	}

	/**
	 * Reads a DD2 only for products that have none yet; a read failure is logged and the product
	 * then fails the profile check, so it is dropped, as is any product whose profile is neither
	 * FEC nor SEC. Results go into a HashSet, so products equal under their equals method are kept
	 * once.
	 */
	private Collection<Product> getDD2Products() {
		Collection<Product> productsDD2ed = new HashSet<Product>();
		DateTime timerDD2 = DateTime.now();
		ArrayList<Product> products = new ArrayList<>(getProducts());
		for (Product product : products) {
			try {
				if (product.getDD2() == null) {
					DD2 dd2 = productKnxService.readDD2(product);
					product.setDD2(dd2);
				}
			} catch (DDReaderException e) {
				// The product still reaches the check below, where its null DD2 excludes it.
				logger.info("error while reading DD2 on address {}", product.getIndividualAddress(), e);
			}
			// Add product in the list only if it's fec or sec
			if (product.getDD2() != null && product.getDD2().getProfile() != null) {
				Product newProduct = null;
				// Example: a FEC profile wraps the original in a FecProduct; any other non-null,
				// non-SEC profile leaves newProduct null and the product is skipped.
				if (product.getDD2().getProfile() == ProductProfile.FEC) {
					newProduct = new FecProduct(product);
				} else if (product.getDD2().getProfile() == ProductProfile.SEC) {
					newProduct = new SecProduct(product);
				}
				if (newProduct != null) {
					processNewProduct(productsDD2ed, newProduct);
				}
			}
		}
		logger.debug("End of DD2 ONLY All Products : " + (DateTime.now().getMillis() - timerDD2.getMillis()));
		// Set only after every read has been attempted and every channel creation launched, so
		// isTreatmentFinished cannot pass while the loop is running.
		allProductsDD2Ed = true;
		logger.debug("allProductsDD2Ed {}", allProductsDD2Ed);
		return productsDD2ed;
	}

	/**
	 * Fills catalog data and the configuration object index, then checks the product against those
	 * kept so far this run plus the persisted ones. If it passes, its id is recorded and channel
	 * creation is launched; otherwise it is marked as not replaceable. Particular products are
	 * also marked as not duplicable, and the product is kept in either case.
	 */
	private void processNewProduct(Collection<Product> productsDD2ed, Product newProduct) {
		DD2Utils.fillInfoFromCatalog(newProduct, catalogService);
		
		DD2Utils.fillConfigurationObjectIndex(newProduct, catalogService);
		
		// The product manager is looked up through the bundle context for each product and cast
		// from the exposed interface to ProductManager.
		ServiceReference servRefProductManager = bc.getServiceReference(ProductManagerExposed.class.getName());
		ProductManager productManager = (ProductManager) ServiceUtils.getService(bc, servRefProductManager);
		List<Product> exsitingProducts = new ArrayList<>();
		exsitingProducts.addAll(productsDD2ed);
		exsitingProducts.addAll(productManager.getProductsFromPersistence(null));
		if (duplicateProductsUtils.checkIfNotIgnoreChannels(newProduct, exsitingProducts)) {
			synchronized (this) {
				// Recorded before the asynchronous launch so that an ADDED event arriving early
				// always finds the id to remove.
				productsWithChannelCreation.add(newProduct.getId());
			}
			logger.debug("productsWithChannelCreation.size {}", productsWithChannelCreation.size());
			productChannelsCreator.createChannelsAsynchronously(newProduct);
		} else {
			newProduct.setCanBeReplaced(false);
		}
		if (duplicateProductsUtils.isParticularProduct(newProduct)) {
			newProduct.setCanDuplicate(false);
		}
		productsDD2ed.add(newProduct);
	}

	/**
	 * Does nothing until isTreatmentFinished holds. Event Admin's sendEvent delivers FINISHED
	 * synchronously, and nulling the registration keeps beforeProcess from unregistering it a
	 * second time.
	 */
	private void sendFinishDD2() {
		if (isTreatmentFinished()) {
			logger.debug("End of DD2 All Products send event");

			eventAdmin.sendEvent(new Event("com/hager/knxng/services/product/DD2Event/FINISHED", new HashMap<String, String>()));

			if (eventRegistration != null) {
				eventRegistration.unregister();
				eventRegistration = null;
			}
			logger.debug("End of DD2 All Products : " + (DateTime.now().getMillis() - time.getMillis()));
		}
	}

	private void sendStartDD2() {
		if (!isCyclicDiscovery) {
			eventAdmin.sendEvent(new Event("com/hager/knxng/services/product/DD2Event/STARTED", new HashMap<String, String>()));
		}
	}

	@Override
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		super.activate(componentContext, properties);

		// A missing property means false; a present value is cast to Boolean.
		isCyclicDiscovery = properties.get("isCyclicDiscovery") != null ? (Boolean)properties.get("isCyclicDiscovery") :false;
	}

	/**
	 * @return true if all DD2s have been read and no more products are waiting for channel creation
	 */
	@Override
	public synchronized boolean isTreatmentFinished() {
		logger.debug("is dd2 treatment finished allProductsDD2Ed {} productsWithChannelCreation.isEmpty {}", this.allProductsDD2Ed, productsWithChannelCreation.isEmpty() );
		return this.allProductsDD2Ed && productsWithChannelCreation.isEmpty();
	}

	/**
	 * Invoked for each ADDED event; the topic is checked again here. The count properties are cast
	 * to int, so they must hold Integer values when present.
	 */
	public void doHandleEvent(Event event) {
		if (event.getTopic().equals("com/welvera/knxng/services/channels/ChannelEvent/ADDED")) {
			// Channels have been added for a product,
			// then we remove the product from the list
			Long productId = (Long) event.getProperty("product.id");
			if (event.getProperty("newInputsCount") != null) {
				newInputsCount += (int)event.getProperty("newInputsCount");
			}
			if (event.getProperty("newOutputsCount") != null) {
				newOutputsCount += (int)event.getProperty("newOutputsCount");
			}
			logger.debug("Received CHANNELS_ADDED in DD2 Service " + productId);
			removeFinishedProduct(productId);
			logger.debug("productsWithChannelCreation.size {}", productsWithChannelCreation.size());
			if (getProgressInfo() != null) {
				getProgressInfo().setNewInputsDiscovered(newInputsCount);
				getProgressInfo().setNewOutputsDiscovered(newOutputsCount);
				// Example: 5 products with 2 ids still pending gives a processed count of 3.
				getProgressInfo().setProcessedProductsCount(getProducts().size() - productsWithChannelCreation.size());
			}
			// Checked after every event, so the event that clears the last pending id is the one
			// that triggers FINISHED.
			sendFinishDD2();
		}
	}

	private synchronized void removeFinishedProduct(Long productId) {
		// productId is a Long object, so List.remove(Object) removes the matching id instead of
		// treating it as an index; an unknown id leaves the list unchanged.
		productsWithChannelCreation.remove(productId);
	}
	

	public DiscoveryProgressInfo getProgressInfo() {
		return this.discoveryProgressInfo;
	}

	// Deal with my services injections
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * Clears the field only when the departing instance is the bound one, so a replacement bound
	 * earlier is kept; the other unbind methods follow the same rule.
	 */
	protected void unbindCatalogService(CatalogService catalogService) {
		if (this.catalogService == catalogService) {
			this.catalogService = null;
		}
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService productKnxService) {
		if (this.productKnxService == productKnxService) {
			this.productKnxService = null;
		}
	}

	protected void bindDuplicateProductsUtils(ParticularDuplicatedProductsHelper duplicateProductsUtils) {
		this.duplicateProductsUtils = duplicateProductsUtils;
	}

	protected void unbindDuplicateProductsUtils(ParticularDuplicatedProductsHelper duplicateProductsUtils) {
		if (this.duplicateProductsUtils == duplicateProductsUtils) {
			this.duplicateProductsUtils = null;
		}
	}

	protected void bindProductChannelsCreator(ProductChannelsCreator productChannelsCreator) {
		this.productChannelsCreator = productChannelsCreator;
	}

	protected void unbindProductChannelsCreator(ProductChannelsCreator productChannelsCreator) {
		if (this.productChannelsCreator == productChannelsCreator) {
			this.productChannelsCreator = null;
		}
	}
}
