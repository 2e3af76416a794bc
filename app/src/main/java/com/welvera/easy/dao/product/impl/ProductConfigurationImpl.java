/*
 * Persists products under the configurable "Products" and rebuilds each one from its stored
 * property map through ProductFactory. The map key is the decimal product id, parsed with
 * Long.valueOf. ProductDAOImpl writes single properties such as state, version and location under
 * the same configurable name.
 */
package com.welvera.easy.dao.product.impl;

import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.ProductConfiguration;
import com.welvera.knxng.services.caching.AbstractConfigurationWithCaching;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ProductConfiguration.class)
public class ProductConfigurationImpl extends AbstractConfigurationWithCaching<Product> implements
        ProductConfiguration {

    @Reference
    ProductFactory productFactory;

    @Override
    public List<Product> getAllEntities() {
        List<Product> products = new ArrayList<>();
        // Each entry maps an id string to stored properties; products the factory returns as null
        // are left out.
        Map<String, Map<String, Object>> allProperties =
                configTreePersistenceService.getAllEntities(getConfigurable());
        for (Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
            Product product = productFactory.create(Long.valueOf(entry.getKey()), entry.getValue());
            if (product != null) {
                products.add(product);
            }
        }
        return products;
    }

    @Override
    protected void cacheEntity(Map.Entry<String, Map<String, Object>> entityMapEntry)
            throws PersistenceException {
        // A null entry is ignored, but a non-null entry's factory result is cached without a null
        // check.
        if (entityMapEntry != null) {
            cachingManager.add(productFactory.create(Long.valueOf(entityMapEntry.getKey()), entityMapEntry.getValue()));
        }
    }

    @Override
    protected String getConfigurable() {
        // Must match the name that ProductDAOImpl passes to updateProperty and removeConfigurable.
        return "Products";
    }

    protected void bindProductFactory(ProductFactory productFactory) {
        this.productFactory = productFactory;
    }

    protected void unbindProductFactory(ProductFactory factory) {
        if (productFactory == factory) {
            productFactory = null;
        }
    }

}
