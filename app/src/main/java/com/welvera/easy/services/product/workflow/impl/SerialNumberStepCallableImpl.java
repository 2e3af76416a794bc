/*
 * Completes the serial number discovery. call() waits for the product discovery admin's IDLE
 * event, checks that the admin really is IDLE, and converts each last discovered product through
 * the product factory. Each result is appended to the collection given to the constructor, and
 * that same collection is returned, so the caller's collection is changed in place.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.AbstractDiscoveryException;
import com.welvera.easy.address.exception.SNDiscoveryException;
import com.welvera.easy.address.exception.SerialNumberDiscoveryExceptionCode;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialNumberStepCallableImpl implements Callable<Collection<Product>> {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private BundleContext bc;
	private ProductDiscoveryAdmin productDiscoveryAdmin;
	private Collection<Product> products;
	private ProductFactory productFactory;
	
	public SerialNumberStepCallableImpl(BundleContext bc, ProductDiscoveryAdmin productDiscoveryAdmin,Collection<Product> products, ProductFactory productFactory){
		this.bc = bc;
		this.productDiscoveryAdmin = productDiscoveryAdmin;
		this.products = products;
		this.productFactory = productFactory;
	}
	
	@Override
	public Collection<Product> call()  throws AbstractDiscoveryException{
		DateTime time = DateTime.now();
		// The wait is unconditional: even if the admin is already IDLE, call() blocks until an
		// IDLE event arrives or the handler reports that it was not received.
		BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,DiscoveryConstants.TOPIC_PREFIX.getValue()+DiscoveryState.IDLE.toString());
		try {
			blockingEventHandler.waitForBarrier();
		} catch (EventNotReceivedException e) {
			logger.error("An IDLE event was not received, continuing with what was received.",e);
		}
		// A failed wait is only logged, and this state check decides whether to abort. An admin
		// that reached IDLE without the event still lets the step continue.
		if(!DiscoveryState.IDLE.equals(productDiscoveryAdmin.getState())){
			throw new SNDiscoveryException("The serial number discovery step was not finished properly. Aborting the discovery.",
					SerialNumberDiscoveryExceptionCode.UNKNOWN_ERROR);
		}
		Collection<DiscoveredProduct> discoveredProducts = productDiscoveryAdmin.getLastDiscoveredProducts();
		for (DiscoveredProduct discoveredProduct : discoveredProducts) {
			Product product = productFactory.create(discoveredProduct);
			products.add(product);
		}
		// Logs the milliseconds elapsed since call() began, including the wait; for example, a
		// start at 1000 ms and an end at 4500 ms logs 3500.
		logger.debug("End of LAUNCH Discovery : "+(DateTime.now().getMillis() - time.getMillis()));	
		return products;
	}
}
