/*
 * Makes sure the preconfiguration step has settled in the IDLE state before its products are
 * returned. When the service is not IDLE, call() registers a handler for the preconfiguration IDLE
 * event, waits on it, and then reads the state again. If the state is still not IDLE, the
 * discovery is aborted with an exception; if it is IDLE, the service's products are returned.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.PreconfigurationException;
import com.welvera.easy.address.exception.PreconfigurationExceptionCode;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.PreconfigurationService;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreconfigurationStepCallableImpl implements Callable<Collection<Product>> {



	private BundleContext bc;
	private PreconfigurationService preconfigurationService;
	private Logger logger	= LoggerFactory.getLogger(getClass());
	public PreconfigurationStepCallableImpl(BundleContext bc, PreconfigurationService preconfigurationService) {
		this.bc = bc;
		this.preconfigurationService = preconfigurationService;
	}

	@Override
	public Collection<Product> call() throws PreconfigurationException {
		if(!DiscoveryState.IDLE.equals(preconfigurationService.getState())){
			logger.error("The preconfiguration service state is  not Idle: {}",  preconfigurationService.getState());

			BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,"com/welvera/knxng/services/product/PreconfigurationEvent/"+DiscoveryState.IDLE.toString());

			try {
				blockingEventHandler.waitForBarrier();
			} catch (EventNotReceivedException e) {
				logger.error("An IDLE event was not received, continuing with what was received.",e);
			}
			// The state, not the event, decides the outcome. A failed wait still returns products
			// if the service reached IDLE in the meantime, and a received event still aborts the
			// step if the state is anything else.
			if(!DiscoveryState.IDLE.equals(preconfigurationService.getState())){
				throw new PreconfigurationException("The preconfiguration discovery step was not finished properly. Aborting the discovery.",
						PreconfigurationExceptionCode.UNKNOWN_ERROR);
			}
		}
		return preconfigurationService.getProducts();
	}


	

}
