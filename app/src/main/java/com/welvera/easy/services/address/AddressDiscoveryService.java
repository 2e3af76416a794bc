/*
 * Declares a workflow and discovery step that exposes the products it collected and reports
 * whether its processing has ended.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.workflow.ProductWorkflowStep;

import java.util.Collection;

public interface AddressDiscoveryService extends ProductWorkflowStep,DiscoveryStep {
	Collection<Product> getProducts();

	boolean isTreatmentFinished();
}
