package com.welvera.utils.services;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

/**
 * Enumeration of the request processing mode that can be sent to the download manager service.
 */
public enum RequestProcessingMode implements EnumWithIntValue{
	/**
	 * Represents the batch request processing mode
	 */
	BATCH(1), 
	
	/**
	 * Represents the direct request processing mode
	 */
	DIRECT(0),

	/**
	 * Represents the Cyclic request processing mode
	 */
	CYCLIC(2);
	
	/**
	 * The int values do not follow declaration order (BATCH is 1, DIRECT is 0), so ordinal()
	 * cannot stand in for getIntValue().
	 */
	private int intValue;
	
	RequestProcessingMode(int intValue){
		this.intValue = intValue;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIntValue() {
		return this.intValue;
	}
	
	/**
	 * Get the enum corresponding to the gived int
	 * @param input the int value of the enum to get
	 * @return the enum or DIRECT if not found
	 */
	public static RequestProcessingMode getEnum(int input){
		for (RequestProcessingMode type : RequestProcessingMode.values()){
			if (type.getIntValue() == input){
				return type;
			}
		}
		// Unknown values such as 5 or -1 fall back to DIRECT instead of failing.
		return DIRECT;
	}
}
