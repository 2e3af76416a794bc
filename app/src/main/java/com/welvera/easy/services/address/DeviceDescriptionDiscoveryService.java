/*
 * Linear workflow and discovery step that exposes the products it gathered and a flag telling
 * whether its processing is finished.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.workflow.LinearWorkflowStep;

import java.util.Collection;

public interface DeviceDescriptionDiscoveryService  extends LinearWorkflowStep, DiscoveryStep {
	Collection<Product> getProducts();
	boolean isTreatmentFinished();
}
