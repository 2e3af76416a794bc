/*
 * Starts an RF discovery by sending a discovery request and waiting for it with a timeout of 15.
 * The inherited getNextStep maps the resulting state to the discovery ONSUCCESS or ONERROR
 * transition, and nothing is passed on to the next step.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.requestresponse.ProductRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class LaunchDiscoveryStep extends AbstractRequestWorkflowStep {

	public LaunchDiscoveryStep(String name,BundleContext bc, ConsumerManager consumerManager) {
		super(name,bc, consumerManager);
	}

	/**
     * Process the Launch Discovery treatement. <br>
     * 
     */
	@Override
	public Object process(final Object param) {

		setState(WorkflowStepState.PROCESSING);

		// Launch Discovery
		Request request = ProductRequestFactory.createRfDiscoveryRequest();
		try {		
			// The response map is discarded because completion alone shows that discovery was
			// launched.
			processRequestSynchronously(request,15);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createRfDiscoveryRequest request",e);
		}
		return null; // Not needed for this step
		
	}


}
