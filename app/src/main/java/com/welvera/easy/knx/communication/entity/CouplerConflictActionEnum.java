package com.welvera.easy.knx.communication.entity;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

/**
 * Coupler Conflict action choice.
 *
 */

public enum CouplerConflictActionEnum implements EnumWithIntValue {
	/** action 0. */
	IGNORE(0x00),
	/** action 1. */
	REPLACE(0x01),
	/** action 2. */
	NEW(0x02),
	/** action 3. */
	RELEARN(0x03);

	/** Int value. */
	private int intValue = 0;

	/**
	 * Ctr.
	 *
	 * @param value The modifier to set
	 */
	private CouplerConflictActionEnum(int value) {
		// Codes 0x00 to 0x03 currently match declaration order.
		this.intValue = value;
	}

	/**
	 * Gets the modifier.
	 *
	 * @return modifier
	 */
	@Override
	public int getIntValue() {
		// Persist this value rather than ordinal(), so reordering the constants keeps stored codes
		// valid.
		return intValue;
	}
}
