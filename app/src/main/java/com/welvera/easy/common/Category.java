/*
 * Device categories, each carrying an explicit integer code from SHUTTERS 0 to COMMANDS 8.
 */
package com.welvera.easy.common;

public enum Category {
    SHUTTERS(0), LIGHTINGS(1), APPLIANCES(2), SAFETY(3), SCENE(4), HVAC(5), SECURITY(6), ENERGY(7), COMMANDS(8);
	private int intValue;

	private Category(final int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}
	
}
