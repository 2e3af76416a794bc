/*
 * Runs the product addressing step of discovery: each product handed to process is recorded by id
 * and queued, and four pooled AddressProductConsumer workers take from that shared queue and
 * report back through ADDRESSED events. An event handler registered in beforeProcess routes those
 * events to doHandleEvent, which collects the addressed products and removes their ids from the
 * pending list. Once queuing is over and no id is pending, sendFinishAddressing replaces the
 * step's product list with the addressed ones, announces the end, unregisters the handler and
 * stops the workers. activate must run first, since it creates the queue.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.common.DiscoveryStepEnum;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.AddressDiscoveryService;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(factory = "addressDiscoveryService")
public class AddressDiscoveryStepImpl extends AbstractGenericLinearWorkflowStep implements AddressDiscoveryService {

	/**
	 * Ids of products queued but not yet reported addressed; the step counts as finished only when
	 * this is empty.
	 */
	private List<Long> productsWithAddressing = new ArrayList<Long>();

	private List<Product> addressedProduct = new ArrayList<Product>();

	/**
	 * Held false while processList queues products, so isTreatmentFinished cannot report
	 * completion partway through queuing.
	 */
	boolean allAddressed = true;

	private ServiceRegistration eventRegistration;

	@Reference
	IndividualAddressRepository repository;

	private BlockingQueue<Product> queueAddressProduct;

	private static final int NB_PROC = 4;

	DateTime time;

	ExecutorService executor;

	@Reference
	private ProductKnxService productKnxService;

	public AddressDiscoveryStepImpl() {
		super();
	}

	@Override
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		super.activate(componentContext, properties);
		queueAddressProduct = new LinkedBlockingQueue<Product>();
	}

	@Deactivate
	protected void deactivate() {
		// Stops event delivery and interrupts the worker threads so no consumer stays blocked on
		// the queue after the component goes away.
		if (eventRegistration != null) {
			eventRegistration.unregister();
			eventRegistration = null;
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		queueAddressProduct = null;
	}

	private ServiceRegistration registerEventHandling(BundleContext bc) {
		// Register for product addressed events
		Dictionary<Object, Object> dict = new Hashtable<>();
		String[] topics = { "com/welvera/knxng/services/product/AddressEvent/ADDRESSED" };
		dict.put("event.topics", topics);

		return bc.registerService(EventHandler.class.getName(), new AddressDiscoveryStepEventHandler(this), dict);
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		// The handler stays registered until sendFinishAddressing or deactivate unregisters it.
		eventRegistration = registerEventHandling(bc);
		if (discoveryProgressInfo != null) {
			// we set the step label
			discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.TP_PRODUCT_ADDRESSING);

			if (products != null) {
				discoveryProgressInfo.setDiscoveredProductsCount(products.size());
			}
		}

	}

	@Override
	protected String getServiceDescription() {
		return "Addressing";
	}

	@Override
	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/AddressEvent/";
	}

	public void doHandleEvent(Event event) {
		// Product Response
		if (event.getTopic().equals("com/welvera/knxng/services/product/AddressEvent/ADDRESSED")) {
			logger.debug("Received PRODUCT_ADDRESSED_TOPIC  in AddressingDiscovery Step");
			Product product = (Product) event.getProperty("product.product");
			if (product != null && addressedProduct != null) {
				addressedProduct.add(product);
				if (discoveryProgressInfo != null) {
					discoveryProgressInfo.setProcessedProductsCount(addressedProduct.size());
				}
				// Wrapping the id in a Long selects List.remove(Object), so the matching id is
				// removed rather than the element at that index.
				getProductsWithAddressing().remove(Long.valueOf(product.getId()));
			}

			// Checked on every ADDRESSED event, even one without a product, so the report that
			// empties the pending list triggers the finish.
			if (isTreatmentFinished()) {
				sendFinishAddressing();
			}

		}

	}

	@Override
	protected void processList(List<Product> list) {
		// Start time read by the elapsed-milliseconds log in sendFinishAddressing.
		time = DateTime.now();
		allAddressed = false;
		// A fresh list for each run, so products addressed in an earlier run are not counted
		// again.
		addressedProduct = new ArrayList<Product>();
		super.processList(list);
		allAddressed = true;
		// With no products the step finishes at once without starting workers; otherwise
		// completion is driven by the ADDRESSED events.
		if (!products.isEmpty()) {
			startConsumers();
		} else {
			sendFinishAddressing();
		}
	}

	private void startConsumers() {

		// A new pool for each run; all NB_PROC consumers take from the same queue, so each queued
		// product is handled by only one of them.
		executor = Executors.newFixedThreadPool(NB_PROC);
		// start the handler consumers.
		for (int i = 0; i < NB_PROC; i++) {
			executor.execute(new AddressProductConsumer(queueAddressProduct, eventAdmin, repository, productKnxService));
		}
	}

	@Override
	protected void process(ListIterator<Product> it) {
		Product product = it.next();
		productsWithAddressing.add(Long.valueOf(product.getId()));
		// The id is recorded before the product is queued, so an early ADDRESSED report for it
		// finds an id to remove; offer on this unbounded queue does not block.
		queueAddressProduct.offer(product);

	}

	public void sendFinishAddressing() {
		// Keeps only the products reported addressed, so products never reported drop out of the
		// list.
		products.clear();
		products.addAll(addressedProduct);
		// sendEvent delivers synchronously, so FINISHED handlers run before the event handler and
		// workers are torn down.
		eventAdmin.sendEvent(new Event("com/welvera/knxng/services/product/AddressEvent/addressing/FINISHED",
				new HashMap<String, Object>()));
		if (eventRegistration != null) {
			eventRegistration.unregister();
			eventRegistration = null;
		}

		if (executor != null) {
			// shutdownNow interrupts the consumers waiting in take, which makes each of them leave
			// its loop.
			executor.shutdownNow();
		}

		logger.debug("End of Addressing of all Products : " + (DateTime.now().getMillis() - time.getMillis()));

	}

	@Override
	public boolean isTreatmentFinished() {
		return allAddressed && productsWithAddressing.isEmpty();
	}

	public List<Long> getProductsWithAddressing() {
		return productsWithAddressing;
	}

	@Override
	public DiscoveryProgressInfo getProgressInfo() {
		return discoveryProgressInfo;
	}

	protected void bindRepository(IndividualAddressRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(IndividualAddressRepository repository) {
		if (this.repository == repository)
			this.repository = null;
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService service) {
		if (productKnxService == service)
			productKnxService = null;
	}
}
