/*
 * Declares one capability, writing a raw cEMI frame, which may throw IOException.
 */
package com.welvera.easy.knx.datalink;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;

import java.io.IOException;

public interface HasSerialPortManager {

    void writeRawFrame(L_Raw_cEMI frame) throws IOException;

}
