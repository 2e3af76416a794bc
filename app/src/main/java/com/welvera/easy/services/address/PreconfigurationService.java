/*
 * Workflow and discovery step that exposes its products. Unlike the other two product-returning
 * discovery contracts here, it has no finished flag.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.workflow.ProductWorkflowStep;

import java.util.Collection;

public interface PreconfigurationService extends ProductWorkflowStep,DiscoveryStep {
	Collection<Product> getProducts();
}
