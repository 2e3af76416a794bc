/*
 * Downloader states, each with a fixed integer code from 0 to 2 returned by getIntValue.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum DownloaderState implements EnumWithIntValue
{
        IDLE(0),
        DOWNLOADING(1),
        CANCELED(2);
        
        private int intvalue;
        private DownloaderState(int intvalue)
        {
            this.intvalue = intvalue;
        }
        
 

    /**
     * Returns the code given in the constant's declaration, e.g. 2 for CANCELED.
     */
    @Override
    public int getIntValue()
    {
        return this.intvalue;
    }
        
}
