package com.welvera.easy.common;

/**
 * <code>ProductKind</code> Enum representing product kind possible values<br>
 */
public enum ProductKind {

    /**
     * Codes 0 to 2 are stored per constant; no lookup from an int is defined here.
     */
    IN_ROOM(0),

    MODULAR(1),

    OUTDOOR(2);

    private int intValue;

    /**
     * Constructor
     */
    private ProductKind(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Getter of the intValue
     *
     * @return intValue int
     */
    public int getIntValue() {
        return intValue;
    }
}
