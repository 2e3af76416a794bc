/*
 * Assembles the step graph that addresses one RF product, wiring each step to a next step per
 * condition with on(), with getFirstStep handing the entry step to the base manager. The success
 * path is init, write individual address, write domain address, remove filters, then TX100 mode.
 * Each ONERROR transition wired here leads to filter removal, so filters are removed after a
 * failure at any of the first three steps as well as after success.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.knx.rf.workflow.step.InitAddressingStep;
import com.welvera.easy.services.knx.rf.workflow.step.RemoveFiltersAddressStep;
import com.welvera.easy.services.knx.rf.workflow.step.SetProductModeTX100Step;
import com.welvera.easy.services.knx.rf.workflow.step.WriteDomainAddressStep;
import com.welvera.easy.services.knx.rf.workflow.step.WriteIndividualAddressStep;
import com.welvera.easy.services.workflow.RfAddressingConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

public class RfAddressingWorkflow extends AbstractRequestWorkflowManager
{
    private AbstractWorkflowStep start;

    public RfAddressingWorkflow(Product product, final BundleContext bc, IndividualAddressRepository individualAddressRepository)
    {
	super(bc);
	start = new InitAddressingStep("start Rf Addressing", bc, product, consumerManager);
	
	AbstractWorkflowStep writeIA = new WriteIndividualAddressStep("write address on RfProduct", bc, product, individualAddressRepository,
		consumerManager);
	final AbstractWorkflowStep writeDoA = new WriteDomainAddressStep("write domain on RfProduct", bc, product, consumerManager);
	final AbstractWorkflowStep removeFilters = new RemoveFiltersAddressStep("remove filter for adressing", bc, product, consumerManager);
	final AbstractWorkflowStep modeTx100 = new SetProductModeTX100Step("set RfProduct in TX100 mode",bc,product,consumerManager);
	
	start.on(RfAddressingConditions.ONSUCCESS, writeIA);
	start.on(RfAddressingConditions.ONERROR, removeFilters);
	writeIA.on(RfAddressingConditions.ONSUCCESS, writeDoA);
	writeIA.on(RfAddressingConditions.ONERROR, removeFilters);
	// A self-transition: when the write step reports ADDRESS_UNAVAILABLE it is run again, and this
	// graph sets no bound on how often.
	writeIA.on(RfAddressingConditions.ADDRESS_UNAVAILABLE, writeIA);
	writeDoA.on(RfAddressingConditions.ONSUCCESS, removeFilters);
	writeDoA.on(RfAddressingConditions.ONERROR, removeFilters);
	// No transitions are wired for filter removal's other outcomes or out of TX100 mode.
	removeFilters.on( RfAddressingConditions.ONSUCCESS, modeTx100);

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
