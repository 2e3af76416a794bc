package com.welvera.easy.factory;

import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.product.Product;

import java.util.Map;

/**
 * Builds products from persistence, from a discovery or from an RF description blob.
 */
public interface ProductFactory {

	/**
	 * @return the product built from its persisted properties, or null when they are invalid
	 */
	Product create(long productId, Map<String, Object> properties);

	/**
	 * @return a new product for the discovered serial number
	 */
	Product create(DiscoveredProduct discoveredProduct);

	/**
	 * @return the product described by the blob, or null when the blob is not valid
	 */
	Product create(byte[] blob);
}
