/*
 * Reads the products found by the latest RF discovery, adds their number to the shared progress
 * counter, and returns the list to the next step. When the request fails, the state is ERROR and
 * an empty list is returned, so the next step still receives a List.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.ProductRequestFactory;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class ReadDiscoveryResultsStep extends AbstractRequestWorkflowStep {

	private DiscoveryProgressInfo discoveryProgressInfo;

	public ReadDiscoveryResultsStep(String name,BundleContext bc, ConsumerManager consumerManager,
			DiscoveryProgressInfo discoveryProgressInfo) {
		super(name, bc, consumerManager);
		this.discoveryProgressInfo = discoveryProgressInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object process(final Object param) {

		setState(WorkflowStepState.PROCESSING);

		// init
		List<Product> discoveredRfProducts = new ArrayList<Product>();
		
		// Read the discovery results
		Request request = ProductRequestFactory.createReadRfDiscoveryResultRequest();
		try {		
			Map<String,Object> results = processRequestSynchronously(request, 15);
			// The response must contain product.products; a null map or a missing key leads to a
			// NullPointerException on the next line, which the RfException handler does not catch.
			discoveredRfProducts = (List<Product>) results.get("product.products");
			// The counter accumulates across discovery rounds; for example, 5 already counted plus
			// 3 read now gives 8.
			discoveryProgressInfo.setNewProductsRfDiscovered(discoveryProgressInfo.getNewProductsRfDiscovered() + discoveredRfProducts.size());
			setState(WorkflowStepState.SUCCESS); 
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createReadRfDiscoveryResultRequest request", e);
		}
		return discoveredRfProducts;
		
	}
}
