/*
 * Builds the addressing graph used when downloading to an RF product with one fixed individual
 * address: init, set pin code, write that address, write the domain address, remove filters, then
 * TX100 mode. From the pin code step on, each ONERROR leads to filter removal, as in
 * RfAddressingWorkflow. The init step has only a success transition here, so an init failure does
 * not reach filter removal through this graph.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.knx.rf.workflow.step.InitAddressingStep;
import com.welvera.easy.services.knx.rf.workflow.step.RemoveFiltersAddressStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfDownloadSetPinCodeStep;
import com.welvera.easy.services.knx.rf.workflow.step.SetProductModeTX100Step;
import com.welvera.easy.services.knx.rf.workflow.step.WriteDomainAddressStep;
import com.welvera.easy.services.knx.rf.workflow.step.WriteIndividualAddressStep;
import com.welvera.easy.services.workflow.RfAddressingConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfDownloadAddressingWorkflow extends AbstractRequestWorkflowManager
{
    private AbstractWorkflowStep start;

    public RfDownloadAddressingWorkflow(KnxCouplerService couplerService, Product product, final BundleContext bc, IndividualAddress individualAddress)
    {
	super(bc);
	start = new InitAddressingStep("set coupler product domain address", bc, product, consumerManager);

	// The pin code step is the only one given RF_FACTORY_ADDRESS; the write step after it gets the
	// caller's address.
	AbstractWorkflowStep setPinCodeStep = new RfDownloadSetPinCodeStep("set pin code on product", bc, product, couplerService,
		IndividualAddressConstants.RF_FACTORY_ADDRESS, consumerManager);
	AbstractWorkflowStep writeIA = new WriteIndividualAddressStep("write address on RfProduct", bc, product, individualAddress, consumerManager);
	final AbstractWorkflowStep writeDoA = new WriteDomainAddressStep("write domain on RfProduct", bc, product, consumerManager);
	final AbstractWorkflowStep removeFiltersAddressing = new RemoveFiltersAddressStep("set coupler installation domain address", bc, product, consumerManager);
	final AbstractWorkflowStep modeTx100 = new SetProductModeTX100Step("set RfProduct in TX100 mode",bc,product,consumerManager);
	
	start.on(RfAddressingConditions.ONSUCCESS, setPinCodeStep);
	
	setPinCodeStep.on(RfAddressingConditions.ONSUCCESS, writeIA);
	setPinCodeStep.on(RfAddressingConditions.ONERROR, removeFiltersAddressing);
	
	writeIA.on(RfAddressingConditions.ONSUCCESS, writeDoA);
	writeIA.on(RfAddressingConditions.ONERROR, removeFiltersAddressing);
	// The self-transition reruns the write step on ADDRESS_UNAVAILABLE with the same fixed address
	// it was built with, and this graph sets no retry bound.
	writeIA.on(RfAddressingConditions.ADDRESS_UNAVAILABLE, writeIA);
	
	writeDoA.on(RfAddressingConditions.ONSUCCESS, removeFiltersAddressing);
	writeDoA.on(RfAddressingConditions.ONERROR, removeFiltersAddressing);
	
	// Filter removal wires only success, and TX100 mode has no transitions.
	removeFiltersAddressing.on( RfAddressingConditions.ONSUCCESS, modeTx100);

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
