package com.welvera.easy.common;

public enum TrackingType {

    /**
     * Codes 0 and 1 match declaration order.
     */
    PRODUCT(0),

    CHANNEL(1);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private TrackingType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Getter
     *
     * @return the int value
     */
    public int getIntValue() {
        return intValue;
    }
}
