/*
 * Blocks until RF product discovery returns to the IDLE state, then returns an empty list, so this
 * step adds no products to the workflow's result. When the service is already IDLE, call() returns
 * at once. Otherwise it waits on the RF discovery IDLE event registered through the bundle
 * context. Unlike the other event-based steps, a missing event is not tolerated here and aborts
 * the discovery.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.AbstractDiscoveryException;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.RfProductsDiscoveryService;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfStepCallableImpl implements Callable<Collection<Product>> {

	private BundleContext bc;
	private RfProductsDiscoveryService rfProductsDiscoveryServiceImpl;
	private	Logger logger = LoggerFactory.getLogger(getClass());

	public RfStepCallableImpl(BundleContext bc,RfProductsDiscoveryService rfProductsDiscoveryServiceImpl){
		this.bc = bc;
		this.rfProductsDiscoveryServiceImpl = rfProductsDiscoveryServiceImpl;
	}

	@Override
	public Collection<Product> call() throws AbstractDiscoveryException {
		logger.debug("RfDiscovery call");

		if(!DiscoveryState.IDLE.equals(rfProductsDiscoveryServiceImpl.getState())){
			logger.debug("Waiting for rf product discovery to finish");
			BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,"com/welvera/knxng/services/product/RFDiscovery/IDLE");
			try {
				blockingEventHandler.waitForBarrier();
			} catch (EventNotReceivedException e) {
				// A missing IDLE event aborts this step; the step's start() returned before this
				// call, so its state does not turn IDLE later. It is rethrown as an
				// AddressingException that keeps the original cause.
				logger.error("An IDLE event was not received, aborting the discovery.",e);
				throw new AddressingException("The RF step discovery step was not finished properly. Aborting the discovery.",e,
						AddressingExceptionCode.UNKNOWN_ERROR);
			}
			logger.debug("Received Event RfDiscovery  finished");
		}
		logger.debug("RfDiscovery finished");
		// This empty list is returned on every successful path, whether or not a wait happened.
		// The list from Collections.emptyList() cannot be modified, so a caller that adds to the
		// result gets an UnsupportedOperationException.
		return Collections.emptyList();

	}

}
