/*
 * Resets the RF product identified by the given individual address and serial number, then runs a
 * reset check and a wrap-up step. A reset error skips the check and goes straight to the wrap-up,
 * and both check outcomes also end at the wrap-up.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.knx.rf.workflow.step.CheckResetStep;
import com.welvera.easy.services.knx.rf.workflow.step.ResetRfProductsStep;
import com.welvera.easy.services.knx.rf.workflow.step.WrapUpRfResetStep;
import com.welvera.easy.services.workflow.RfDiscoveryConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfResetWorkflow extends AbstractRequestWorkflowManager
{
    private AbstractWorkflowStep start;

    public RfResetWorkflow(final BundleContext bc, IndividualAddress ia, SerialNumber serialNumber, boolean checkReset)
    {
	super(bc);
	start = new ResetRfProductsStep("reset products step", bc, ia, serialNumber, consumerManager);
	// The check step receives the caller's checkReset flag but not the serial number, unlike the
	// one in RfCheckResetWorkflow.
	AbstractWorkflowStep readIABySN = new CheckResetStep("reset products step", bc, consumerManager, checkReset);
	AbstractWorkflowStep end = new WrapUpRfResetStep("end of Rf reset step", bc, consumerManager);
	start.on(RfDiscoveryConditions.ONSUCCESS, readIABySN);
	start.on(RfDiscoveryConditions.ONERROR, end);
	readIABySN.on(RfDiscoveryConditions.ONSUCCESS,end);
	readIABySN.on(RfDiscoveryConditions.ONERROR, end);
	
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
