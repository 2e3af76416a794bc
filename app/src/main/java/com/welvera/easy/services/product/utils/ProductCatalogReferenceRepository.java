/*
 * Hands out small positive indexes for one product name and reuses released ones before growing.
 * Used and free indexes are kept in sorted sets. The getters return the live sets, which
 * ProductIndexServiceImpl fills directly before calling fillFreeIndexes.
 */
package com.welvera.easy.services.product.utils;

import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the used and free indexes of a product name
 */
public class ProductCatalogReferenceRepository {
	private String productName;
	
	private final TreeSet<Integer> freeIndexes = new TreeSet<Integer>();
	private final TreeSet<Integer> usedIndexes = new TreeSet<Integer>();
	
	public ProductCatalogReferenceRepository(String productName)
	{
		this.productName = productName;
	}
	
	public void clear() {
		freeIndexes.clear();
		usedIndexes.clear();
	}
	
	public void removeIndex(Integer index) {
		if(index != null && usedIndexes.contains(index))
		{
			usedIndexes.remove(index);
			freeIndexes.add(index);
		}
	}
	
	public Set<Integer> getFreeIndexes() {
		return freeIndexes;
	}

	public Set<Integer> getUsedIndexes() {
		return usedIndexes;
	}

	/**
	 * Takes the smallest free index first, else 1 when nothing is used, else the highest used
	 * index plus one. For example, used {1,2,5} with free {3,4} gives 3.
	 */
	public Integer generateNewIndex() {
		Integer index = 1;
		if (!freeIndexes.isEmpty()) {
			index = freeIndexes.first();
			freeIndexes.remove(index);
			usedIndexes.add(index);
		} else if (usedIndexes.isEmpty())
			usedIndexes.add(index);
		else {
			index = usedIndexes.last() + 1;
			usedIndexes.add(index);
		}
		return index;
	}

	public void fillFreeIndexes() {
		if (!usedIndexes.isEmpty()) {

			for (int i = 1; i < usedIndexes.last(); i++) {
				if (!usedIndexes.contains(i)) {
					freeIndexes.add(i);
				}
			}
		}
	}
	
	public String getProductName() {
		return productName;
	}
}
