/*
 * Builds the workflow that RfRelearningWorkflow launches when it stops: it restarts an RF search
 * with the temporary pin code, reads the results and runs the pin-code-to-temp step on them. Only
 * success transitions and one loop are wired, and no step here has an ONERROR transition.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningReadResultsStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningSetPinCodeToTempStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningStartSearchStep;
import com.welvera.easy.services.workflow.RfRelearningConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfCancelRelearningWorkflow extends AbstractRequestWorkflowManager
{

    private AbstractWorkflowStep start;

    public RfCancelRelearningWorkflow(BundleContext bc, KnxCouplerService couplerService)
    {
	super(bc);
	start = new RfRelearningStartSearchStep("set Filters and start Rf Relearning", bc, couplerService, consumerManager, KnxCommunicationConstants.TEMPORARY_PINCODE);

	AbstractWorkflowStep readResultsTemporary = new RfRelearningReadResultsStep("read Relearning RF results", bc, consumerManager);
	AbstractWorkflowStep setActualPinCodeToTemp = new RfRelearningSetPinCodeToTempStep("set pincode to products", bc, couplerService, consumerManager);

	start.on(RfRelearningConditions.ONSUCCESS, readResultsTemporary);
	readResultsTemporary.on(RfRelearningConditions.ONSUCCESS, setActualPinCodeToTemp);
	// STARTDISCOVERYAGAIN sends control back to the search step, so the search, read and pin code
	// cycle repeats for as long as that step reports it.
	setActualPinCodeToTemp.on(RfRelearningConditions.STARTDISCOVERYAGAIN, start);
    }

    @Override
    public AbstractWorkflowStep getFirstStep()
    {
	return start;
    }

    @Override
    protected void afterStop()
    {

    }

}
