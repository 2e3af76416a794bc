package com.welvera.easy.services.relearning;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.workflow.ProductWorkflowStep;

import java.util.Collection;

/**
 * The Interface ProductRelearningSNService.
 *
 * Discovery of relearning products SN from the KNX bus. The result is
 * used to perform relearning of channels configuration
 */
public interface ProductRelearningSNService extends ProductWorkflowStep {

    /**
     * @return list of the relearned products
     */
    @Override
    Collection<Product> getProducts();

}
