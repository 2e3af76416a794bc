/*
 * Checks whether the RF product with the given serial number has been reset, then runs the reset
 * wrap-up step whatever the check reports.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.knx.rf.workflow.step.CheckResetStep;
import com.welvera.easy.services.knx.rf.workflow.step.WrapUpRfResetStep;
import com.welvera.easy.services.workflow.RfDiscoveryConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfCheckResetWorkflow extends AbstractRequestWorkflowManager
{
    private AbstractWorkflowStep start;

    public RfCheckResetWorkflow(final BundleContext bc, SerialNumber productSn)
    {
	super(bc);
	// The true flag matches what RfResetWorkflowUnknownProduct hard-codes, while RfResetWorkflow
	// passes its caller's checkReset instead.
	start = new CheckResetStep("reset products step", bc, consumerManager, productSn, true);
	AbstractWorkflowStep end = new WrapUpRfResetStep("end of Rf reset step", bc, consumerManager);
	start.on(RfDiscoveryConditions.ONSUCCESS, end);
	start.on(RfDiscoveryConditions.ONERROR, end);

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
