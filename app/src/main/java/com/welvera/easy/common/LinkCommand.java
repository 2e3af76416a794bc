/*
 * Link commands ADD and DELETE, with integer codes 0 and 1.
 */
package com.welvera.easy.common;

public enum LinkCommand {
    ADD(0), DELETE(1);

    private int intValue;

    private LinkCommand(final int intValue) {
	    this.intValue = intValue;
    }

    public int getIntValue() {
	    return intValue;
    }
}
