package com.welvera.easy.services.address.impl;

import java.util.Collection;
import java.util.TreeSet;

/**
 * This class represents a ContinuousTreeSet with a Range on which you can query next Item. This is to manage a sequence
 * of individual address, if you remove address that are lower than the last one, it will be filled, if not it will be
 * generated sequentially.
 * 
 */
public class ContinuousTreeSetWithRange extends TreeSet<Integer> {

	private static final long serialVersionUID = -434521161663030523L;

	private TreeSet<Integer> freeItems = new TreeSet<Integer>();

	/**
	 * Both bounds are inclusive: contains and browseAllItems accept low and high.
	 */
	private Range<Integer> range;

	public ContinuousTreeSetWithRange(Range<Integer> range) {
		this.range = range;
	}

	public Range<Integer> getRange() {
		return range;
	}

	/**
	 * Removes an item and add it to the free items of the repository,
	 * in that way the address will be recycled.
	 */
	public boolean remove(Integer value) {
		// Only values actually in the set become free items. This overloads rather than overrides
		// remove(Object), so calls typed as Object, or removeAll, skip the free list.
		if (super.remove(value)) {
			return freeItems.add(value);
		}
		return false;
	}

	@Override
	public void clear() {
		freeItems.clear();
		super.clear();
	}

	/**
	 * * This method generates a new Items within the respective range, it will generate and add a new item using the
	 * following rules:
	 * <ul>
	 * <li>We look if an address is free in the repository, if yes, we add it</li>
	 * <li>If none is free, we check for the last address in the repository, we look in the range if there is address not
	 * used sequentially, if yes we use it</li>
	 * <li>Then if none can be found this way, we look if one is free in our range</li>
	 * <li>If none is free in the range, we return null</li>
	 * </ul>
	 * 
	 * @return a new generated item or null if the repository is full for the range
	 */
	public Integer generateNewItem() {
		Integer generatedItem = null;

		if (isEmpty() && freeItems.isEmpty()) {
			// 1st insertion and no free items => we add one
			generatedItem = range.getLow();

		} else if (freeItems.isEmpty()) {
			// Example: items {1,2,3} in range 1..10 give 4. With last 10, 11 falls outside the
			// range and the full scan below is used.
			Integer tempValue = last() + 1;

			// we look within the range if tempValue is already used
			if (range.contains(tempValue)) {
				generatedItem = tempValue;
			}

		} else {
			// The smallest free item is reused first.
			generatedItem = freeItems.first();
			freeItems.remove(generatedItem);
		}

		// if not found, none of the previous rules, we will have to find an
		// address that has no value, starting from the beginning (lower value)
		// this is done here because it would be exhaustive and we just want to do it as last
		// resort
		if (generatedItem == null) {
			// Browse all items in the Range
			generatedItem = browseAllItems();
		}

		if (generatedItem != null) {
			// we add the new item in the repository
			add(generatedItem);
		}

		return generatedItem;
	}

	/**
	 * Browse all items in the range, and returns one that is not already used.
	 * 
	 * @return one usable item within the range or null
	 */
	private Integer browseAllItems() {
		// A linear scan over the whole range, so its cost grows with the range size.
		for (int i = range.getLow(); i <= range.getHigh(); i++) {
			if (!contains(i)) {
				return i;
			}
		}

		return null;
	}

	/**
	 * Adds all value into the repository and updates the free Items.
	 * 
	 * @param items
	 *            the items to add
	 * @param clearRepository
	 *            if true, the repository gets cleared (items and free)
	 */
	public void initItems(Collection<Integer> items, boolean clearRepository) {
		if (clearRepository) {
			// Only the items are cleared here; fillFreeItems rebuilds the free list in either
			// case.
			super.clear();
		}

		addAll(items);
		fillFreeItems();
	}

	/**
	 * Browses from the beginning and add not used items.
	 */
	private void fillFreeItems() {
		freeItems.clear();
		if (!isEmpty()) {
			// Records gaps below the largest item only. Example: items {2,5} in range 1..10 give
			// free {1,3,4}; values above 5 come from last() + 1.
			for (int i = range.getLow(); i < last(); i++) {
				if (!contains(i)) {
					freeItems.add(i);
				}
			}
		}
	}

}
