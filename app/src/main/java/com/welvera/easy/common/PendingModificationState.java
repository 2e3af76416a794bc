package com.welvera.easy.common;

/**
 * <code>PendingModificationState</code> is an Enum which indicats the status of
 * a modification in the DB. <br>
 */
public enum PendingModificationState {

    /**
     * Codes 0 and 1 are stored per constant, independent of ordinal.
     */
    PENDING(0),

    DOWNLOADING(1);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private PendingModificationState(int intValue) {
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
