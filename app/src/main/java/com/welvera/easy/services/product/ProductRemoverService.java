/*
 * Declares removing a product by id with a chosen factory reset type.
 */
package com.welvera.easy.services.product;

import com.welvera.easy.product.exception.ProductException;

public interface ProductRemoverService {
    void removeProduct(final Long aProductId, FactoryResetType factoryResetType) throws ProductException;
}
