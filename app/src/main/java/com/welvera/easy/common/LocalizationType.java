package com.welvera.easy.common;

/**
 * <code>LocalizationType</code> enum which reflects the type of the object
 * targeted by the request.<br>
 */
public enum LocalizationType {

    /**
     * Codes 0 to 2 are stored per constant, so reordering the constants does not change them.
     */
    PRODUCT(0),

    CHANNEL(1),

    LINK(2);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private LocalizationType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Getter
     *
     * @return value the localization type
     */
    public int getIntValue() {
        return intValue;
    }

}
