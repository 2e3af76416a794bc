/*
 * Puts one product into configuration mode over RF by sending a single request built from the
 * product's individual address and the product itself. The outcome is reported only through the
 * step state, and nothing is returned.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class SetProductModeTX100Step extends AbstractRequestAdressingRfWorkflowStep {
	
	private Product product;
	
	public SetProductModeTX100Step(String name, BundleContext bc, Product product, ConsumerManager cm) {
		super(name, bc, cm);
		this.product = product;
        
	}
	
	@Override
	public Object process(Object param) {
		
		setState(WorkflowStepState.PROCESSING);
		Request request = RfRequestFactory.createSetProductInConfigModeTX100Request(product.getIndividualAddress(), product);
		
		try {
			processRequestSynchronously(request, 30);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			// A failed request is logged and marked as ERROR rather than rethrown, so the workflow
			// must read the state to see the failure.
			setState(WorkflowStepState.ERROR);
	        logger.error("Could not execute the createSetProductInConfigModeTX100Request request", e);
		}
		
		// Returns null in both cases, so the following step receives no value from this one.
		return null;
	}

}
