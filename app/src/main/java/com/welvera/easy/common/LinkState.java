/*
 * Link states, each tied to a fixed integer code from 0 to 6 and exposed through the
 * EnumWithIntValue contract.
 */
package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum LinkState implements EnumWithIntValue {

    ERROR(0),

    INIT(1),

    OK(2),

    DOWNLOADING(3),

    ADDRESSING(4),

    VALIDATED(5),

    UPDATING(6);

    /**
     * Set once by the constructor; the codes are unique, so each constant maps to a distinct
     * integer.
     */
    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private LinkState(int intValue) {
        this.intValue = intValue;
    }

    /*
     * (non-Javadoc)
     * @see com.welvera.osgi.fw.utils.validation.EnumWithIntValue#getIntValue()
     */
    @Override
    public int getIntValue() {
        return intValue;
    }

}
