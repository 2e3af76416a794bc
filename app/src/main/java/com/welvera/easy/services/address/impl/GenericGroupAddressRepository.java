/*
 * Forwards range, address generation, removal and clearing to a ContinuousTreeSetWithRange,
 * returning null or doing nothing when none was supplied, and keeps a separate list of seed
 * addresses. Seeds are collected with addToInitList and passed to the tree set in one call by
 * initialize, which expects a non-null tree set.
 */
package com.welvera.easy.services.address.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic group address repository. This repository associates a ContinuousTreeSetWithRange item that manages continuous interval to generate items or allocate items.
 */
public class GenericGroupAddressRepository {
    /**
     * Not emptied by initialize; only clearInitList empties it, so repeated initialize calls pass
     * the same seeds again.
     */
    private List<Integer> listInitAddress = new ArrayList<>();
    private ContinuousTreeSetWithRange continuousTreeSetWithRange;

    public GenericGroupAddressRepository(ContinuousTreeSetWithRange continuousTreeSetWithRange) {
        this.continuousTreeSetWithRange = continuousTreeSetWithRange;
    }

    public ContinuousTreeSetWithRange getContinuousTreeSetWithRange() {
        return continuousTreeSetWithRange;
    }

    public Range<Integer> getRange() {
        if (continuousTreeSetWithRange != null) return continuousTreeSetWithRange.getRange();
        return null;
    }

    public Integer generateNewAddress() {
        if (getContinuousTreeSetWithRange() != null) return getContinuousTreeSetWithRange().generateNewItem();
        return null;
    }

    public void remove(int addressInt) {
        if (getContinuousTreeSetWithRange() != null) getContinuousTreeSetWithRange().remove(Integer.valueOf(addressInt));
    }

    public void clear() {
        if (getContinuousTreeSetWithRange() != null) getContinuousTreeSetWithRange().clear();
    }

    public void initialize(boolean clearRepository) {
        // Passes the whole accumulated seed list, together with the flag that chooses whether the
        // tree set is cleared first.
        continuousTreeSetWithRange.initItems(listInitAddress, clearRepository);
    }

    public void addToInitList(Integer address) {
        listInitAddress.add(address);
    }

    public void clearInitList() {
        listInitAddress.clear();
    }
}
