/*
 * Fixes four channel types, each pairing a fixed type string with a byte count that rises from 1
 * to 4 in declaration order. getEnum maps a received string back to its constant, and getTypes
 * lists every type string.
 */
package com.welvera.easy.services.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Define channel type for localization receive.
 * 
 *
 */
public enum LocalizationChannelType {
	
	/**
	 * Declaration order matters: values() and therefore getTypes return the constants in this
	 * order.
	 */
	UP_TO_8_CHANNELS("00091FF00800", 1),
	UP_TO_16_CHANNELS("00091FF10800", 2),
	UP_TO_24_CHANNELS("00091FF20800", 3),
	UP_TO_32_CHANNELS("00091FF30800", 4);
	
	private String channelType;
	private int byteCount;
	
	public int getByteCount()
	{
		return this.byteCount;
	}

	/**
     * Gets the real type.
     * @return Returns the channel type.
     */
	public String getChannelType() {
		return channelType;
	}
	
	/**
     * Create an enum from the type.
     * @param _channelType
     * @return LocalizationChannelType
     */
    public static LocalizationChannelType getEnum(String _channelType)
    {
        // A null argument skips the search and returns null, the same result as a string that
        // matches no constant.
        if(_channelType != null)
        {
            for (LocalizationChannelType type : LocalizationChannelType.values())
            {
                // The match is exact and case-sensitive, so "00091FF20800" gives UP_TO_24_CHANNELS
                // with byte count 3.
                if (_channelType.equals(type.getChannelType()))
                {
                    return type;
                }
            }
        }
        return null;
    }

	/**
	 * Private constructor.
	 */
	private LocalizationChannelType(String _realType, int _byteCount)
	{
		channelType = _realType;
		byteCount = _byteCount;
	}
    public static List<String> getTypes() {
    	// A new list is built on each call, so callers can change it without affecting other
    	// callers.
    	List<String> types = new ArrayList<String>();
		for(LocalizationChannelType linkMessageType: values()){
			types.add(linkMessageType.getChannelType());
		}		
		return types;
	}

}
