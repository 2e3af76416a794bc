/*
 * Switches the coupler's addressing filters off, then stores the individual address received as
 * parameter on the product. getNextStep adds a third outcome to the addressing transitions:
 * success without an address leads to ON_SUCCESS_NO_IA, and every other case uses the base
 * ONSUCCESS or ONERROR mapping.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.workflow.RfAddressingConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class RemoveFiltersAddressStep  extends AbstractRequestAdressingRfWorkflowStep  {
	private IndividualAddress individualAddress = null;
	private Product product;
	
	public RemoveFiltersAddressStep(String name,BundleContext bc, Product product,ConsumerManager consumerManager) {
		super(name,bc,consumerManager);
		this.product=product;
	}

	/**
	 * Sets the addresses filters off<br>
	 * The received individual address is set on the product
	 */
	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);

		// Create and send request
		Request request = RfRequestFactory.createSetCouplerInAddressingOffRequest();
		try {
			processRequestSynchronously(request);
			// The address is read only after the request succeeds. A null parameter sets a null
			// address on the product and later selects ON_SUCCESS_NO_IA; a parameter that is not
			// an IndividualAddress throws ClassCastException.
			individualAddress = (IndividualAddress) param;
			product.setIndividualAddress(individualAddress);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createSetCouplerInAddressingOffRequest request",e);
		}

		return null; 
	}
	
	@Override
	public AbstractWorkflowStep getNextStep() {
    	// This is checked before delegating to the base mapping, so a success without an address
    	// never reaches the plain ONSUCCESS transition.
    	if (getState().equals(WorkflowStepState.SUCCESS) && individualAddress==null){
    		return getStep(RfAddressingConditions.ON_SUCCESS_NO_IA);
    	}
    	return super.getNextStep();
	}
	
}
