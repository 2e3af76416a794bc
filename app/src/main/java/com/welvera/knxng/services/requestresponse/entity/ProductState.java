/*
 * Product states with integer codes 1, 2 and 5; because of the gaps, the codes differ from the
 * ordinals.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum ProductState implements EnumWithIntValue
{
    OK(1),
    DOWNLOADING(2),
    BLACKLISTED(5);

    private int intValue;

    private ProductState(int i)
    {
        intValue = i;
    }

    /**
     * Returns the declared code, e.g. 5 for BLACKLISTED, whose ordinal is 2.
     */
    public int getIntValue()
    {
        return intValue;
    }
}
