/*
 * Lists a channel's possible states, each tied to a fixed integer code from 0 to 4 that
 * getIntValue returns.
 */
package com.welvera.easy.channel;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum ChannelState implements EnumWithIntValue {
	ERROR(0),
	OK(1),
	DOWNLOADING(2),
	OFFLINE(3),
	MASTER_RESET(4);

	private int intValue;

	ChannelState(int intValue) {
		this.intValue = intValue;
	}
	
	@Override
    public int getIntValue() {
        return intValue;
    }
}
