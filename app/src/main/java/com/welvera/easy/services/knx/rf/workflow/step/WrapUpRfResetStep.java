/*
 * Sends the RF request that wraps up a master reset, records success or failure as the step state,
 * and passes its input parameter through to the next step unchanged.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class WrapUpRfResetStep extends AbstractRequestWorkflowStep {

    public WrapUpRfResetStep(String name, BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    @Override
    public Object process(Object parameter) {
        setState(WorkflowStepState.PROCESSING);

        Request request = MasterResetRequestFactory.createWrapUpRfResetRequest();
        try {
            processRequestSynchronously(request);
            setState(WorkflowStepState.SUCCESS);
        } catch ( RfException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("Could not execute the createWrapUpRfResetRequest request", e);
        }
        
        // The parameter is returned whether or not the request succeeded.
        return parameter;
    }

}
