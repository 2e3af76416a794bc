/*
 * Sends a reset request for one RF product described by a DoaResponse and passes that response on.
 * The DoaResponse comes from the previous step or, when none is given, is built from the address
 * and serial number supplied at construction. When neither is available, the step fails without
 * sending anything.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class ResetRfProductsStep extends AbstractRequestWorkflowStep {

	private IndividualAddress ia;
	private SerialNumber serialNumber;

	public ResetRfProductsStep(String name, BundleContext bc, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	public ResetRfProductsStep(String name, BundleContext bc, IndividualAddress ia, SerialNumber serialNumber, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.ia = ia;
		this.serialNumber = serialNumber;
	}

    /**
     * Process the reset treatement. <br>
     * We expect a DoaResponse
     */
	@Override
	public Object process(Object parameter) {

		setState(WorkflowStepState.PROCESSING);
		if (parameter == null && ia != null) {
			// A DoaResponse is built only when an address was given at construction; its serial
			// number can still be null.
			parameter = new DoaResponse(ia, serialNumber, new byte[6]);
		}
		if (parameter == null) {
			setState(WorkflowStepState.ERROR);
			return null;
		}

		// Create and send request
		Request request = MasterResetRequestFactory.createResetRfProductsRequest((DoaResponse) parameter);
		try {
			processRequestSynchronously(request);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createResetRfProductsRequest request",e);
		}
		// The parameter is returned after both success and failure, so the next step receives the
		// DoaResponse whatever the outcome.
		return parameter;
	}
}
