/*
 * Starts a relearn search on the coupler with the pincode given at construction, but only if the
 * coupler service reports a coupler as available. The request is sent synchronously with 15 as the
 * wait argument, and an RfException or a missing coupler sets ERROR. The input param is returned
 * unchanged in every case, so data from earlier steps flows through.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Arrays;

import org.osgi.framework.BundleContext;

public class RfRelearningStartSearchStep extends AbstractRequestRelearnRfWorkflowStep {

    private KnxCouplerService couplerService;
    private byte[] pincode;

    public RfRelearningStartSearchStep(String name, BundleContext bc, KnxCouplerService couplerService, ConsumerManager consumerManager, byte pincode[]) {
        super(name, bc, consumerManager);
        this.couplerService = couplerService;
        // The array is copied, so later changes to the caller's array do not alter the pincode
        // sent. A null array throws NullPointerException here.
        this.pincode = Arrays.copyOf(pincode, pincode.length);
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);
        // Without a coupler no request is built, and the failure is logged only at info level.
        if(this.couplerService.isCouplerAvailable()){
            Request request = RfRequestFactory.createStartRelearnRequest(pincode);
    
            try {
                processRequestSynchronously(request, Integer.valueOf(15));
                setState(WorkflowStepState.SUCCESS);
            } catch (RfException e) {
                setState(WorkflowStepState.ERROR);
                logger.error("Could not execute the createRfDiscoveryRequest request", e);
            }
        }else{
            setState(WorkflowStepState.ERROR);
            logger.info("No Coupler for Rf Relearning");
        }

        return param;
    }

}
