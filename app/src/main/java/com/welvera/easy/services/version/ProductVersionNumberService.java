package com.welvera.easy.services.version;

import com.welvera.easy.product.Product;

/**
 *
 * Discover KNX products versions.
 */
public interface ProductVersionNumberService {

    /**
     * Read a product version.
     *
     * @param product
     */
    public void readVersion(Product product);

}
