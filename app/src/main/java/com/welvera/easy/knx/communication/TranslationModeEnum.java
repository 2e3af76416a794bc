package com.welvera.easy.knx.communication;

/**
 * Enumeration for Translation Mode Values
 */
public enum TranslationModeEnum {
    /** Set RF Translation. */
    SET_RF_TRANSLATION((byte) 0x01),
    /** Delete RF Translation. */
    DELETE_RF_TRANSLATION((byte) 0x02),
    /** Delete RF Translation for Serial Number. */
    DELETE_RF_TRANSLATION_FOR_SN((byte) 0x03),
    /** Delete all RF Translations. */
    DELETE_ALL_RF_TRANSLATIONS((byte) 0x04);

    /** Value. */
    private byte value;

    /**
     * Private ctr.
     *
     * @param val
     *            value
     *
     */
    private TranslationModeEnum(byte val) {
        // The codes run from 0x01 to 0x04 in declaration order, and no constant uses 0x00.
        value = val;
    }

    /**
     * get value.
     *
     * @return value.
     */
    public byte getValue() {
        // Encode with this value, not ordinal(): they differ by one, for example
        // SET_RF_TRANSLATION has ordinal 0 but code 0x01.
        return value;
    }
}
