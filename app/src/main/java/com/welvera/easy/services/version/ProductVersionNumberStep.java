package com.welvera.easy.services.version;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.workflow.ProductWorkflowStep;

import java.util.Collection;

/**
 *
 *
 * This service discovers KNX products versions.
 */
public interface ProductVersionNumberStep extends ProductWorkflowStep, DiscoveryStep {
    /**
     *
     * @return list of the discovered products
     */
    public Collection<Product> getVersionedProducts();
}
