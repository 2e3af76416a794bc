/*
 * Extends the generic product configuration with three operations: listing all products, updating
 * one named property of an entry found by node and id, and caching ids for a request processing
 * mode.
 */
package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;
import com.welvera.osgi.fw.utils.configtree.Configuration;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.List;

public interface ProductConfiguration extends Configuration<Product> {

    List<Product> getAll();

    void updateProperty(final String node, final Long id, final String propertyName, final Object value) throws ConfigurationException;

    void cacheIds(final RequestProcessingMode requestProcessingMode);

}
