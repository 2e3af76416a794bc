package com.welvera.easy.services.localization;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum LocalizationItemTypesEnum implements EnumWithIntValue {

	/**
	 * The int values must stay unique. No lookup from an int is given here.
	 */
	PRODUCT(0),
	
	CHANNEL(1);
	
	private int intValue;
	
	private LocalizationItemTypesEnum(int intValue) {
		this.intValue = intValue;
	}
	
	/**
	 * Get the int value.
	 * 
	 * @return Returns the int value.
	 */
	public int getIntValue() {
		return intValue;
	}
}
