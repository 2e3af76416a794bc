package com.welvera.knxng.services.installation.entity;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

/**
 * Whether the products of the current installation were found on the bus, as the REST API tells
 * it by its integer code.
 */
public enum InstallationStatusOnBus implements EnumWithIntValue {

	/** The products were not found on the bus. */
	NOT_ON_BUS(0),

	/** The products were found on the bus. */
	ON_BUS(1),

	/** Not known yet (no comparison done since the installation was opened or cleaned). */
	UNDEFINED(2);

	private final int intValue;

	private InstallationStatusOnBus(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
