package com.welvera.easy.product;

import com.welvera.easy.common.ProductCatalogReference;

import java.util.Map;

/**
 * A KNX product of the installation: its persisted state (MappableProduct) and what the program
 * derives from the catalog.
 */
public interface Product extends MappableProduct {

	/**
	 * @return the commercial reference found in the catalog, or null
	 */
	String getCommercialReference();

	void setCommercialReference(String commercialReference);

	/**
	 * @return the catalog reference held by the DD2 of the product, or null without a DD2
	 */
	ProductCatalogReference getDD2ProductCatalogReference();

	/**
	 * @return the commercial reference followed by the index of the product among the products of
	 *         that reference ("REF - 2"), or null when the reference is unknown
	 */
	String getShortReadonlyName();

	/**
	 * @return the name given by the user, or the short read-only name when the product has no name
	 */
	String getDiplayedName();

	/**
	 * @param rollback
	 *            whether the change is the rollback of an earlier change
	 * @return the properties of a product event about this product
	 */
	Map<String, Object> getParamsFromProduct(boolean rollback);
}
