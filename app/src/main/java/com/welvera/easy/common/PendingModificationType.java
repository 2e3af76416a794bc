package com.welvera.easy.common;

/**
 * <code>PendingModificationType</code> is an Enum which indicats if a pending
 * modification is related to a product or a channel. <br>
 */
public enum PendingModificationType {

    /**
     * Codes 0 and 1 are stored per constant, independent of ordinal.
     */
    PRODUCT(0),

    CHANNEL(1);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private PendingModificationType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Getter
     *
     * @return int Value
     */
    public int getIntValue() {
        return intValue;
    }

}
