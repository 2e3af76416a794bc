/*
 * Takes the product list handed on by the previous step, launches a separate RF addressing
 * workflow for each RF product in it, and returns that same list for the next step. No request is
 * sent by this step itself. Its state becomes SUCCESS once the loop has gone through all products.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.knx.rf.workflow.RfAddressingWorkflow;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.workflow.WorkflowManager;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

public class AddressingDiscoveryStep extends AbstractRequestWorkflowStep {
	IndividualAddressRepository individualAddressRepository;
	
	Collection<Product> products;

	/**
	 * Each iteration overwrites this field, so only the last launched workflow stays referenced.
	 */
	private WorkflowManager addressingWorkFlow = null;
	
	public AddressingDiscoveryStep(String name,BundleContext bc, IndividualAddressRepository individualAddressRepository, Collection<Product> products,ConsumerManager consumerManager) {
		super(name,bc,consumerManager);
		this.individualAddressRepository = individualAddressRepository;
		this.products = products;
	}
	@Override
	@SuppressWarnings("unchecked")
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);

		// Inits
		List<Product> discoveredProducts = new ArrayList<Product>();

		// Read the previously discovered products if some
		if (param instanceof List) {
			// A parameter that is not a List, including null, leaves the list empty; nothing is
			// launched and an empty list is returned.
			discoveredProducts.addAll((List<Product>) param);
		}
		
		for (Product product : discoveredProducts) {
			// Products on other media are not addressed here but are still included in the
			// returned list.
			if (product.getMedia().equals(MediaType.RF)) {
				addressingWorkFlow= new RfAddressingWorkflow(product, bc, individualAddressRepository);
				addressingWorkFlow.launch();
			}
		}
        
		setState(WorkflowStepState.SUCCESS);
		return discoveredProducts;
		
	}
}
