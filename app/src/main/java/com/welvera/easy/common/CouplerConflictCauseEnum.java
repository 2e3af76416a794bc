/*
 * Coupler conflict causes exposed through EnumWithIntValue, with codes 0 to 7 in declaration
 * order; the codes are set explicitly, so they do not depend on ordinal().
 */
package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum CouplerConflictCauseEnum implements EnumWithIntValue {
    CONF_WITH_USED_COUPLER(0), CONF_WITH_NO_COUPLER(1), NO_CONF_WITH_USED_COUPLER(2),COUPLER_FOUND(3),NO_CONF_WITH_NO_COUPLER(4), CONF_WITH_MORE_THAN_ONE_COUPLER(5), NO_CONF_WITH_EMPTY_COUPLER(6), IGNORED(7);

    private int intValue;

    private CouplerConflictCauseEnum(final int intValue) {
	    this.intValue = intValue;
    }

    @Override
    public int getIntValue() {
	    return intValue;
    }
}
