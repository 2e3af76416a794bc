/*
 * Builds the RF discovery loop: launch discovery, read the results, put the found products in
 * programming mode, address them from the repository, then a wrap-up step. Each of the first four
 * steps sends ONERROR straight to the wrap-up, and the wrap-up can send control back to the launch
 * step through STARTDISCOVERYAGAIN, so one run may cover several discovery rounds. The products
 * collection and the progress info are shared by the steps that receive them.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.knx.rf.workflow.step.AddressingDiscoveryStep;
import com.welvera.easy.services.knx.rf.workflow.step.LaunchDiscoveryStep;
import com.welvera.easy.services.knx.rf.workflow.step.ReadDiscoveryResultsStep;
import com.welvera.easy.services.knx.rf.workflow.step.SetProductsInProgModeStep;
import com.welvera.easy.services.knx.rf.workflow.step.WrapUpRfDiscoveryStep;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.workflow.RfDiscoveryConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import java.util.Collection;

import org.osgi.framework.BundleContext;

public class RfDiscoveryWorkflow extends AbstractRequestWorkflowManager
{
    private AbstractWorkflowStep start;

    public RfDiscoveryWorkflow(Collection<Product> products, final BundleContext bc, IndividualAddressRepository individualAddressRepository,
	    DiscoveryProgressInfo discoveryProgressInfo)
    {
	super(bc);
	start = new LaunchDiscoveryStep("start Rf Discovery", bc, consumerManager);

	// Result reading and the wrap-up step receive the same DiscoveryProgressInfo instance.
	AbstractWorkflowStep readResults = new ReadDiscoveryResultsStep("read Discovery results", bc, consumerManager, discoveryProgressInfo);
	AbstractWorkflowStep setProductsInProgMode = new SetProductsInProgModeStep("set products in prog mode", bc, consumerManager);

	// The addressing step and the wrap-up get the caller's products collection itself, not a copy
	// made here.
	AbstractWorkflowStep addressingDiscoveryStep = new AddressingDiscoveryStep("addressing the products", bc, individualAddressRepository, products, consumerManager);

	final AbstractWorkflowStep end = new WrapUpRfDiscoveryStep("end of RF Discovery", bc, products, consumerManager, discoveryProgressInfo);

	start.on(RfDiscoveryConditions.ONSUCCESS, readResults);
	start.on(RfDiscoveryConditions.ONERROR, end);

	readResults.on(RfDiscoveryConditions.ONSUCCESS, setProductsInProgMode);
	readResults.on(RfDiscoveryConditions.ONERROR, end);

	setProductsInProgMode.on(RfDiscoveryConditions.ONSUCCESS, addressingDiscoveryStep);
	setProductsInProgMode.on(RfDiscoveryConditions.ONERROR, end);

	addressingDiscoveryStep.on(RfDiscoveryConditions.ONSUCCESS, end);
	addressingDiscoveryStep.on(RfDiscoveryConditions.ONERROR, end);

	// The only back edge in this graph: the wrap-up step decides whether another discovery round
	// begins.
	end.on(RfDiscoveryConditions.STARTDISCOVERYAGAIN, start);
    }

    @Override
    public AbstractWorkflowStep getFirstStep()
    {
	return start;
    }

    @Override
    protected void afterStop()
    {
	// Intentionnaly left blank
    }

}
