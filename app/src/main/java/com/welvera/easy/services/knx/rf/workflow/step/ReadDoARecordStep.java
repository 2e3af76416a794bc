package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Map;

import org.osgi.framework.BundleContext;

public class ReadDoARecordStep extends AbstractRequestWorkflowStep {

	public ReadDoARecordStep(String name, BundleContext bc, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

    /**
     * Reads the DoA record. <br>
     * We expect a map with DOA and serial number
     * We return a DoaResponse
     */
	@Override
	@SuppressWarnings("unchecked")
	public Object process(final Object parameter) {

		setState(WorkflowStepState.PROCESSING);
		// A null parameter fails at once and no request is sent.
		if (parameter == null) {
			setState(WorkflowStepState.ERROR);
			return null;
		}

		// Create and send request
		//The request needs DOA and serial number in the properties
		Request request = MasterResetRequestFactory.createReadDoaRecordRequest((Map<String, Object>) parameter);
		Map<String,Object> props = null;
		try {		
			props = processRequestSynchronously(request, 20);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Error while trying to reset a Rf product", e);
		}
		// Only the DoAResponse entry is passed on. It is null when the request failed or the entry
		// is missing.
		return props == null ? null : props.get("DoAResponse");
		
	}
}
