/*
 * Waits for device description discovery and channel creation to finish, then returns the products
 * held by the device description discovery service. call() hands the waiting to a private method.
 * That method registers a handler for the FINISHED event and blocks only while the service reports
 * its treatment as unfinished. If the event never arrives, the failure is logged and call() still
 * returns the current products.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.DeviceDescriptionDiscoveryService;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DD2StepCallableImpl implements Callable<Collection<Product>> {


	private BundleContext bc;
	private DeviceDescriptionDiscoveryService deviceDescriptionDiscoveryService;
	private Logger logger = LoggerFactory.getLogger(getClass());

	public DD2StepCallableImpl(BundleContext bc, DeviceDescriptionDiscoveryService deviceDescriptionDiscoveryService){
		this.bc = bc;
		this.deviceDescriptionDiscoveryService = deviceDescriptionDiscoveryService;
	}

	@Override
	public Collection<Product> call() throws DDReaderException {
		logger.debug("DD2StepCallable call");
		waitUntilDiscoveryIsFinished();
		logger.debug("DD2 finished");
		return deviceDescriptionDiscoveryService.getProducts();
	}

	/**
	 * Because the method is synchronized, two threads calling it on the same instance register
	 * their handlers and wait one after the other rather than at the same time.
	 */
	private synchronized void waitUntilDiscoveryIsFinished() {

		// Handler is registered before checking the state so the FINISHED event cannot be missed
		BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,"com/hager/knxng/services/product/DD2Event/FINISHED"); 
		logger.debug("Waiting for DD2 and Channel Creation to finish");
		try {
			 if(!deviceDescriptionDiscoveryService.isTreatmentFinished()) {
					blockingEventHandler.waitForBarrier(); 
			 }
		} catch (EventNotReceivedException e) {
			logger.error("The event of end of DD2 Step was not received, continuing with what was received.",e);
		}
	}


}
