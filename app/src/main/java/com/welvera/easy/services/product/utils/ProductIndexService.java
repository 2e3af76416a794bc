/*
 * Allocates and releases per-reference product indexes, and can rebuild that state from existing
 * products and the catalog service.
 */
package com.welvera.easy.services.product.utils;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;

import java.util.Collection;

public interface ProductIndexService {
	
	void clear();
	
	void removeIndex(Integer index, String productCatalogReference);

	Integer generateIndex(String productCatalogReference);
	
	void initializeWithProducts(Collection<Product> products, CatalogService catalogService);
}
