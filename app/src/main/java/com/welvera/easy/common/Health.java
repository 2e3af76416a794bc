/*
 * Health states BAD, GOOD and OVERHEATING, coded 0, 1 and 2.
 */
package com.welvera.easy.common;

public enum Health {
    BAD(0), GOOD(1), OVERHEATING(2);
	private int intValue;

	private Health(final int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}
}
