/*
 * Enumerates product states, each with a fixed integer code returned by getIntValue; the codes are
 * 1, 2 and 5.
 */
package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum ProductState implements EnumWithIntValue {
	OK(1),
	DOWNLOADING(2),
	BLACKLISTED(5);

	private int intValue;

	private ProductState(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
