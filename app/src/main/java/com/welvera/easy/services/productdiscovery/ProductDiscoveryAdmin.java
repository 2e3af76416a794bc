package com.welvera.easy.services.productdiscovery;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.workflow.LinearWorkflowStep;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Manages Product Discovery.
 * 
 */
public interface ProductDiscoveryAdmin extends LinearWorkflowStep, DiscoveryStep {

	/**
	 * Starts a new Product Discovery Process with the specified parameters.
	 * 
	 * @param params
	 *            parameters for the product discovery process
	 * @return initial {@link DiscoveryState} of the new product discovery
	 */
	DiscoveryState start(Map<String, Object> params);

	/**
	 * Gets the last product discovery date.
	 * 
	 * @return last product discovery date
	 */
	DateTime getLastDiscoveryDate();

	/**
	 * Gets the discovered products for the last product discovery process.
	 * 
	 * @return products discovered during the last product discovery
	 */
	Collection<DiscoveredProduct> getLastDiscoveredProducts();

	/**
	 * Clears discovered products according to the specified parameters.
	 * 
	 * @param params
	 *            parameters for the product clear process
	 */
	void clearDiscoveredProducts(Map<String, Object> params);

}
