/*
 * Effect kinds, physical or visual, with integer codes 0 and 1.
 */
package com.welvera.easy.common;

public enum EffectType {
    PHYSICAL(0), VISUAL(1);
	private int intValue;

	private EffectType(final int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}
}
