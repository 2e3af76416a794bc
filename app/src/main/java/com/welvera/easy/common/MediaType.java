package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum MediaType implements EnumWithIntValue {

    /**
     * RF is declared first but carries 1, so its code differs from its ordinal.
     */
    RF(1),

    TP(0);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private MediaType(int intValue) {
        this.intValue = intValue;
    }

    /*
     * (non-Javadoc)
     * @see com.welvera.osgi.fw.utils.validation.EnumWithIntValue#getIntValue()
     */
    @Override
    public int getIntValue() {
        return intValue;
    }

    /**
     * Getter
     *
     * @param intValue
     * @return the media type, TP if not found
     */
    public static MediaType getEnum(int intValue) {
        for (MediaType mediaTypeEnum : MediaType.values()) {
            if (mediaTypeEnum.getIntValue() == intValue) {
                return mediaTypeEnum;
            }
        }
        // Any unknown code, e.g. 7, maps to TP, so an unknown code cannot be told apart from 0.
        return MediaType.TP;
    }
}
