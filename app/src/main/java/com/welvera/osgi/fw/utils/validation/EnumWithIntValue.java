package com.welvera.osgi.fw.utils.validation;

/**
 * An enumeration whose constants carry a fixed integer code.
 */
public interface EnumWithIntValue {

	/**
	 * @return the integer code of the constant
	 */
	int getIntValue();
}
