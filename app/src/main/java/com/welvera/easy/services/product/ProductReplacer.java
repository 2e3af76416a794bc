package com.welvera.easy.services.product;

import com.welvera.easy.product.exception.ProductException;

/**
 * A null old id means only add; the new product always joins.
 */
public interface ProductReplacer {

    /**
     *
     * @param oldProductId si <code>null</code>, newProduct is added to the configuration
     * @param newProductId the id of the product that is added in the configuration
     * @throws ProductException
     */
    void replace(final Long oldProductId, final Long newProductId) throws ProductException;
}
