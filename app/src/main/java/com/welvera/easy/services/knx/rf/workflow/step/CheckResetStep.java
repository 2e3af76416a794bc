/*
 * Optionally asks a product, through a check-reset request, whether it has been reset. The product
 * is taken from the DoaResponse passed by the previous step; without one, a DoaResponse is built
 * around the serial number given at construction. When checkReset is false no request is sent and
 * the step simply succeeds. The step always returns null, so it passes nothing on.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class CheckResetStep extends AbstractRequestWorkflowStep {

	private SerialNumber productSn;
	private boolean checkReset;

	/**
	 * With this constructor productSn stays null, so a null parameter produces a DoaResponse
	 * without a serial number.
	 */
	public CheckResetStep(String name, BundleContext bc, ConsumerManager consumerManager, boolean checkReset) {
		super(name, bc, consumerManager);
		this.checkReset=checkReset;
	}
	
	public CheckResetStep(String name, BundleContext bc, ConsumerManager consumerManager, SerialNumber productSn, boolean checkReset) {
		this(name, bc,consumerManager,checkReset);
		this.productSn = productSn;
	}

	@Override
	public Object process(Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		
		DoaResponse doaResponse = null;
		// A non-null parameter must be a DoaResponse; any other type fails the cast with a
		// ClassCastException.
		if (parameter != null) {
			doaResponse = (DoaResponse) parameter;
		} else {
			doaResponse = new DoaResponse();
			doaResponse.setSerialNumber(productSn);
		}
		if (checkReset) {
			Request request = MasterResetRequestFactory.createCheckProductResetRequest(doaResponse);
			try {				
				// Only whether the request completes matters; the response properties are
				// discarded.
				processRequestSynchronously(request);
				setState(WorkflowStepState.SUCCESS);
			} catch (RfException e) {
				setState(WorkflowStepState.ERROR);
				logger.error("Error while trying to get the IA of a product", e);
			}
		} else {
			setState(WorkflowStepState.SUCCESS);
			logger.debug("no check of reset");
		}

		return null;
	}
}
