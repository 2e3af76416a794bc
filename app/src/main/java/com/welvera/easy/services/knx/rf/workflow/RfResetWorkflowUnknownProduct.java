/*
 * Resets RF products with no address or serial number supplied by the caller: it reads a pin code,
 * reads a domain address record, resets products, checks the reset and wraps up. Each of the first
 * four steps sends ONERROR straight to the wrap-up, skipping the steps between.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.services.knx.rf.workflow.step.CheckResetStep;
import com.welvera.easy.services.knx.rf.workflow.step.ReadCodePinStep;
import com.welvera.easy.services.knx.rf.workflow.step.ReadDoARecordStep;
import com.welvera.easy.services.knx.rf.workflow.step.ResetRfProductsStep;
import com.welvera.easy.services.knx.rf.workflow.step.WrapUpRfResetStep;
import com.welvera.easy.services.workflow.RfDiscoveryConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfResetWorkflowUnknownProduct extends AbstractRequestWorkflowManager
{
    private AbstractWorkflowStep start;

    public RfResetWorkflowUnknownProduct(final BundleContext bc)
    {
	super(bc);
	start = new ReadCodePinStep("read code pin step", bc, consumerManager);
	final AbstractWorkflowStep getProduct = new ReadDoARecordStep("get products with code pin", bc, consumerManager);
	// This reset step is built without an address or serial number, only the bundle context and
	// consumer manager, unlike the one RfResetWorkflow builds.
	final AbstractWorkflowStep resetProducts = new ResetRfProductsStep("reset products step", bc, consumerManager);
	// The reset check here always runs with its flag set to true.
	final AbstractWorkflowStep sendIAReadBySN = new CheckResetStep("reset products step", bc, consumerManager, true);
	
	
	final AbstractWorkflowStep end = new WrapUpRfResetStep("end of Rf reset step", bc, consumerManager);

	start.on(RfDiscoveryConditions.ONSUCCESS, getProduct);
	start.on(RfDiscoveryConditions.ONERROR, end);

	getProduct.on(RfDiscoveryConditions.ONSUCCESS, resetProducts);
	getProduct.on(RfDiscoveryConditions.ONERROR, end);

	resetProducts.on(RfDiscoveryConditions.ONSUCCESS, sendIAReadBySN);
	resetProducts.on(RfDiscoveryConditions.ONERROR, end);


	sendIAReadBySN.on(RfDiscoveryConditions.ONSUCCESS, end);
	sendIAReadBySN.on(RfDiscoveryConditions.ONERROR, end);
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
