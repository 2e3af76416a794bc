/*
 * Two product profiles with integer codes 0 and 1, which can be looked up either by code or by
 * exact constant name; both lookups return null rather than throwing when nothing matches.
 */
package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum ProductProfile implements EnumWithIntValue {

    SEC(0), FEC(1);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private ProductProfile(int intValue) {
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
     * @return profile, null if not found
     */
    public static ProductProfile getEnum(int intValue) {
        for (ProductProfile productProfileEnum : ProductProfile.values()) {
            // Linear scan over values(); for example, 1 yields FEC, while 2 matches nothing and
            // falls through to null.
            if (productProfileEnum.getIntValue() == intValue) {
                return productProfileEnum;
            }
        }
        return null;
    }

    /**
     * Getter
     *
     * @param strValue
     * @return profile, null if not found
     */
    public static ProductProfile getEnum(String strValue) {
        for (ProductProfile productProfileEnum : ProductProfile.values()) {
            // The match is exact and case-sensitive, so "fec" or a null argument returns null.
            if (productProfileEnum.name().equals(strValue)) {
                return productProfileEnum;
            }
        }
        return null;
    }

}
