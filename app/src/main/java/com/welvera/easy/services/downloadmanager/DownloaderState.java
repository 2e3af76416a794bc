/*
 * Lists the states of the downloader as a whole, with integer codes 0 to 2 exposed through
 * getIntValue.
 */
package com.welvera.easy.services.downloadmanager;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum DownloaderState implements EnumWithIntValue {
    IDLE(0),
    DOWNLOADING(1),
    CANCELED(2);

    private int intValue;

    private DownloaderState(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public int getIntValue() {
        return intValue;
    }
}
