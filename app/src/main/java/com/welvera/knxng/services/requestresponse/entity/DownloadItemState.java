/*
 * Download states of an item, each paired with a fixed integer code returned by getIntValue.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum DownloadItemState implements EnumWithIntValue
{
    IDLE(0), // Initial state
    DOWNLOADING(1),
    CANCELED(2),
    ERROR(3),
    WAITING(4),
    DONE(5);
    
    private int intValue;
    
    private DownloadItemState(int i)
    {
        intValue = i;
    }
    
    /**
     * Returns the declared code, which for these constants matches the ordinal, e.g. 5 for DONE.
     */
    public int getIntValue()
    {
        return intValue;
    }
    
}
