/*
 * Sends a request that puts the coupler in addressing state for the product given at construction,
 * identified by its serial number, and waits for it with a timeout of 30. The outcome sets the
 * state, which the addressing base class turns into the ONSUCCESS or ONERROR transition. The
 * parameter is ignored and the step returns null.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class InitAddressingStep  extends AbstractRequestAdressingRfWorkflowStep  {
	private Product product;
	
	public InitAddressingStep(String name,BundleContext bc, Product product,ConsumerManager consumerManager) {
		super(name,bc,consumerManager);
		this.product=product;
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);
		SerialNumber serialNumber=	product.getSerialNumber();
		Request request = RfRequestFactory.createSetCouplerInAddressingStateRequest(serialNumber,product);
		try {
			// The response is not used; a timeout or error reply only turns into the ERROR state
			// and a log entry.
			processRequestSynchronously(request,30);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createSetCouplerInAddressingStateRequest request",e);
		}

		return null; 
	}
}
