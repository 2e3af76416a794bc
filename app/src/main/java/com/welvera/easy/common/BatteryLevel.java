/*
 * Two battery levels with fixed integer codes: LOW 0, GOOD 1.
 */
package com.welvera.easy.common;

public enum BatteryLevel {
    LOW(0), GOOD(1);
	private int intValue;

	private BatteryLevel(final int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}
}
