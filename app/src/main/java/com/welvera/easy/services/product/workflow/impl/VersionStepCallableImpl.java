/*
 * Waits for the product version number step to reach IDLE and then returns its versioned products.
 * If the step is not IDLE, call() logs its state, waits on the version number IDLE event, and
 * checks the state again. If the state is still not IDLE, it is forced back to IDLE before the
 * discovery is aborted with an AddressingException.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.version.ProductVersionNumberStep;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionStepCallableImpl implements Callable<Collection<Product>> {


	private BundleContext bc;

	private ProductVersionNumberStep productVersionNumberServiceImpl;
	public VersionStepCallableImpl(BundleContext bc, ProductVersionNumberStep productVersionNumberServiceImpl) {
		this.bc = bc;
		this.productVersionNumberServiceImpl = productVersionNumberServiceImpl;
	}

	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override
	public Collection<Product> call() throws AddressingException {

		if(!DiscoveryState.IDLE.equals(productVersionNumberServiceImpl.getState())){
			logger.error("The address discovery state is  not Idle: {}",  productVersionNumberServiceImpl.getState());
			BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,"com/welvera/knxng/services/product/VersionNumber/"+DiscoveryState.IDLE.toString());

			try {
				blockingEventHandler.waitForBarrier();
			} catch (EventNotReceivedException e) {
				logger.error("An IDLE event was not received, continuing with what was received.",e);
			}
			// Only the state read after the wait decides the outcome. A lost event is just logged,
			// and the step fails only if the service is still not IDLE.
			if(!DiscoveryState.IDLE.equals(productVersionNumberServiceImpl.getState())){
				// Reset the state so a later discovery can run again
				productVersionNumberServiceImpl.setState(DiscoveryState.IDLE);
				throw new AddressingException("The version number discovery step was not finished properly. Aborting the discovery.",
						AddressingExceptionCode.UNKNOWN_ERROR);
			}
		}

		// Reached either when the step was IDLE from the start or when it became IDLE during the
		// wait.
		return productVersionNumberServiceImpl.getVersionedProducts();


	}

	
}
