package com.welvera.easy.common;

public enum MediaState {

    /**
     * Codes 0 to 2 are stored per constant; fromIntValue is the only lookup from an int.
     */
    DISCONNECTED(0),

    CONNECTED(1),

    BUSY(2);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private MediaState(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Getter for intValue
     *
     * @return intValue the int Value
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * Get the state with the given int value.
     *
     * @param intValue
     * @return the state, null if not found
     */
    public static MediaState fromIntValue(int intValue) {
        // Linear scan over the three states. An unknown code such as 5 yields null, so callers
        // must check for it.
        for (MediaState state : MediaState.values()) {
            if (state.getIntValue() == intValue) {
                return state;
            }
        }
        return null;
    }

}
