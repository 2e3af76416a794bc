/*
 * Version comparison outcomes equal, inferior and superior, coded 0, 1 and 2.
 */
package com.welvera.easy.common;

public enum ConfigurationVersion {
    EQUAL(0), INFERIOR(1), SUPERIOR(2);

    private int intValue;

    private ConfigurationVersion(final int intValue) {
	    this.intValue = intValue;
    }

    public int getIntValue() {
	    return intValue;
    }
}
