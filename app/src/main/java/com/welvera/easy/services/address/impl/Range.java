/*
 * Closed interval over comparable values. contains accepts both endpoints and returns false for
 * null; for example, 5 lies in Range(1, 5).
 */
package com.welvera.easy.services.address.impl;

public class Range<E extends Comparable<E>> {
    private E low;
    private E high;

    public Range(E low, E high) {
        this.low = low;
        this.high = high;
    }

    public E getLow() {
        return low;
    }

    public E getHigh() {
        return high;
    }

    public boolean contains(E number) {
        if (number != null) {
            return (number.compareTo(low) >= 0 && number.compareTo(high) <= 0);
        }
        return false;
    }
}
