/*
 * Keeps one ProductCatalogReferenceRepository per commercial reference string and routes index
 * requests to it. initializeWithProducts rebuilds the whole state. It clears everything, resolves
 * each product's commercial reference through the catalog service, and records the product's
 * current index as used. Only after all products are seen does it compute the gaps as free
 * indexes. generateIndex then creates a repository on first use, while removeIndex ignores unknown
 * references.
 */
package com.welvera.easy.services.product.utils;

import com.welvera.easy.product.MappableProduct;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProductIndexServiceImpl implements ProductIndexService{
	/**
	 * This is a HashMap, so the null key is allowed. Products whose catalog lookup fails all share
	 * the repository stored under null.
	 */
	private Map<String, ProductCatalogReferenceRepository> productCatalogReferenceRepositories = new HashMap<>();
	
	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ProductIndexService#removeIndex(java.lang.Integer, java.lang.String)
	 */
	@Override
	public void removeIndex(Integer index, String commercialReference) {
		ProductCatalogReferenceRepository productCatalogReferenceRepository = getRepository(commercialReference);
		
		if(productCatalogReferenceRepository != null)
		{
			productCatalogReferenceRepository.removeIndex(index);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ProductIndexService#generateIndex(java.lang.String)
	 */
	@Override
	public Integer generateIndex(String commercialReference)
	{
		ProductCatalogReferenceRepository productCatalogReferenceRepository = getRepository(commercialReference);
		
		if(productCatalogReferenceRepository == null)
		{
			productCatalogReferenceRepository = addRepository(commercialReference);
		}
		
		// A reference seen for the first time starts at index 1.
		return productCatalogReferenceRepository.generateNewIndex();
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ProductIndexService#clear()
	 */
	@Override
	public void clear() {
		clearRepositories();
		productCatalogReferenceRepositories.clear();
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ProductIndexService#initializeWithProducts(java.util.Collection, com.welvera.easy.services.catalog.CatalogService)
	 */
	@Override
	public void initializeWithProducts(Collection<Product> products, CatalogService catalogService) {
		clear();
		for(Product product : products) {
			
			String commercialReference = null;
			
			// The lookup needs both the catalog reference and the DD2 raw channel info. Without
			// either, or without a catalog match, commercialReference stays null and the product's
			// own commercial reference is left unchanged.
			if(product.getProductCatalogReference() != null 
					&& product.getDD2()!=null) {
				ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(), 
						product.getDD2().getRawChannelInfo());
				
				if(productCatalog != null) {
					commercialReference = productCatalog.getCommercialReference();
					product.setCommercialReference(commercialReference);
				}
			}
			
			ProductCatalogReferenceRepository productCatalogReferenceRepository = getRepository(commercialReference);
			
			if(productCatalogReferenceRepository == null)
			{
				productCatalogReferenceRepository = addRepository(commercialReference);
			}
			
			fillRepositoryWithIndexes(product,productCatalogReferenceRepository);
		}
		
		// This must run after the loop, because gaps are computed from the highest used index. For
		// example, used {1,4} under one reference yields free {2,3}.
		fillFreeIndexes();
	}
		
	private ProductCatalogReferenceRepository getRepository(String commercialReference) {
		return productCatalogReferenceRepositories.get(commercialReference);
	}

	private void clearRepositories() {
		for(Map.Entry<String, ProductCatalogReferenceRepository> entry : 
			productCatalogReferenceRepositories.entrySet())
		{
			entry.getValue().clear();
		}
	}
	
	private void fillRepositoryWithIndexes(MappableProduct product,
			ProductCatalogReferenceRepository productCatalogReferenceRepository) {
		
		if(productCatalogReferenceRepository != null) {
			// Products without an index are not recorded, so their reference may get a repository
			// with no used indexes.
			if(product.getIndex() != null)
				productCatalogReferenceRepository.getUsedIndexes().add(product.getIndex());
		}
	}

	private void fillFreeIndexes() {
		for(Map.Entry<String, ProductCatalogReferenceRepository> entry : 
			productCatalogReferenceRepositories.entrySet())
		{
			entry.getValue().fillFreeIndexes();
		}
	}

	private ProductCatalogReferenceRepository addRepository(String commercialReference) {
		ProductCatalogReferenceRepository productCatalogReferenceRepository = 
				new ProductCatalogReferenceRepository(commercialReference);
		
		productCatalogReferenceRepositories.put(commercialReference, 
				productCatalogReferenceRepository);
		
		return productCatalogReferenceRepository;
	}
}
