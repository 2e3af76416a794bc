package com.welvera.easy.product;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

/**
 * Value of the run state control register of a product (KNX run states).
 */
public enum ProductRunState implements EnumWithIntValue {
	HALTED(0),
	RUNNING(1),
	READY(2),
	TERMINATED(3),
	STARTING(4),
	SHUTTING_DOWN(5);

	private int intValue;

	ProductRunState(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
