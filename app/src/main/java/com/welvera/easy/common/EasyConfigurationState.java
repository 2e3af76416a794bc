/*
 * Configuration states OFFLINE, BUFFERED and FULLCONTROL, with integer codes 0, 1 and 2.
 */
package com.welvera.easy.common;

public enum EasyConfigurationState {
    OFFLINE(0), BUFFERED(1), FULLCONTROL(2);

    private int intValue;

    private EasyConfigurationState(final int intValue) {
	    this.intValue = intValue;
    }

    public int getIntValue() {
	    return intValue;
    }
}
