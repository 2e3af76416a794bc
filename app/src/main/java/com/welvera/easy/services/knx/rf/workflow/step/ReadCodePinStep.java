/*
 * Reads a product's code pin and checks the response before the workflow continues. To count as a
 * success, the response must carry PinCode, product.address and product.serialNumber, and must not
 * flag more than one detected code pin; otherwise the step ends in ERROR. The response map is
 * returned as the step result whether the step succeeds or fails, and it is null only when the
 * request itself failed or the response had no properties.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Map;

import org.osgi.framework.BundleContext;

public class ReadCodePinStep extends AbstractRequestWorkflowStep {

	public ReadCodePinStep(String name, BundleContext bc, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}
	

	/**
	 * {@inheritDoc}
	 * 
	 * We return the properties of the read code pin response
	 */
	@Override
	public Object process(final Object parameter) {

		setState(WorkflowStepState.PROCESSING);

		// Create and send request
		Request request = MasterResetRequestFactory.createReadCodePinRequest();
		Map<String,Object> props = null;
		try {		
			props = processRequestSynchronously(request, 10);
			// The null and empty checks come first, so the helper methods are never given a null
			// map. Example: all three values present but MoreThanOneCodePinDetected set to true
			// gives ERROR.
			if (props == null || props.isEmpty() || incorrectData(props) || moreThanOneCodePinDetected(props)) {
				setState(WorkflowStepState.ERROR);
				// The null check is repeated because the ERROR branch is also reached with a null
				// map. A failure reason is attached only for multiple code pins; incomplete data
				// leaves no reason.
				if (props != null && moreThanOneCodePinDetected(props)) {
					getState().setFailureReason(new RfException("More than one code pin was detected", RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR));
				}
			} else {
				setState(WorkflowStepState.SUCCESS);
			}
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createReadCodePinRequest request", e);
		}
		return props;
	}

	private boolean moreThanOneCodePinDetected(Map<String, Object> props) {
		// A missing flag, or a value that is not Boolean TRUE, counts as a single code pin.
		return Boolean.TRUE.equals(props.get("MoreThanOneCodePinDetected"));
	}

	private boolean incorrectData(Map<String, Object> props) {
		// A value of an unexpected type makes these casts throw ClassCastException; only null
		// values are reported as incorrect.
		byte[] pinCode =  (byte[]) props.get("PinCode");
		IndividualAddress addr = (IndividualAddress) props.get("product.address");
		SerialNumber serial = (SerialNumber) props.get("product.serialNumber");
		return addr == null || serial == null || pinCode == null;
	}
}
