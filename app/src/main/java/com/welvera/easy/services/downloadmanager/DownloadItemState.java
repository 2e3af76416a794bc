/*
 * Lists the states of one download item, with integer codes 0 to 5 exposed through getIntValue.
 */
package com.welvera.easy.services.downloadmanager;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum DownloadItemState implements EnumWithIntValue {
	IDLE(0),
	DOWNLOADING(1),
	CANCELED(2),
	ERROR(3),
	WAITING(4),
	DONE(5);

	private int intValue;

	private DownloadItemState(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return this.intValue;
	}
}
