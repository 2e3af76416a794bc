/*
 * Maps each RF translation operation (set, delete, delete for SN, delete all) to a one-byte code
 * that getValue returns.
 */
package com.welvera.easy.knx.coupler.impl;

public enum TranslationModeEnum
{
    /**
     * Codes run from 0x01 to 0x04 in declaration order.
     */
    SET_RF_TRANSLATION((byte) 0x01), DELETE_RF_TRANSLATION((byte) 0x02), DELETE_RF_TRANSLATION_FOR_SN((byte) 0x03), DELETE_ALL_RF_TRANSLATIONS((byte) 0x04);

    private byte value;


    private TranslationModeEnum(byte value)
    {
        this.value = value;
    }


    public byte getValue()
    {
        return this.value;
    }
}
