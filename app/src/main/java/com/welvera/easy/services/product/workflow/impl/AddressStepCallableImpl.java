/*
 * Waits, if needed, for the addressing step to finish and then returns the products held by the
 * address discovery service. call() checks the service's finished flag and, if it is not set,
 * blocks on the addressing FINISHED event through a handler registered with the bundle context. If
 * the event is never received, the failure is only logged and whatever the service holds is still
 * returned.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.AddressDiscoveryService;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressStepCallableImpl implements Callable<Collection<Product>> {

	
	private BundleContext bc;
	private AddressDiscoveryService addressDiscoveryService;


	public AddressStepCallableImpl(BundleContext bc,AddressDiscoveryService addressDiscoveryService) {
		this.bc = bc;
		this.addressDiscoveryService = addressDiscoveryService;
	}
	

	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override
	public Collection<Product> call() throws AddressingException {

		if(!addressDiscoveryService.isTreatmentFinished()){
			logger.debug("Waiting for Addressing to finish");
			BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,"com/welvera/knxng/services/product/AddressEvent/addressing/FINISHED");
			try {
				// The flag is checked again after the handler is registered, so a finish that
				// happens between the first check and registration does not leave the wait blocked
				// on an event that was already sent.
				if(!addressDiscoveryService.isTreatmentFinished()){
					blockingEventHandler.waitForBarrier();
				}
			} catch (EventNotReceivedException e) {
				logger.error("The event of end of Addressing Step was not received, continuing with what was received.",e);
			}
		}

		return addressDiscoveryService.getProducts();

	}


	

}
