/*
 * FEC discovery on twisted pair. initializeDiscovery broadcasts a system network parameter read
 * and keeps its data bytes. treatKnxEvent accepts only responses that echo those bytes and reads
 * the serial number after them. finalizeDiscovery broadcasts a closing read. initializeDiscovery
 * must run first, because until then expectedFields is null and every event yields null.
 */
package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.BroadcastService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FecDiscovery extends AbstractProfileDiscovery {

  // Dynamic values
  private byte[] expectedFields = null;

  @Override
  public ProductProfile getproductProfile() {
    return ProductProfile.FEC;
  }

  @Override
  public MediaType getMediaType() {
    return MediaType.TP;
  }

  @Override
  public InitializeDiscoveryResult initializeDiscovery() {
    List<cEMI> frames = new ArrayList<cEMI>();
    int srcAdress = 0x2FF;
    L_Data_cEMI request =
        BroadcastService.A_SystemNetworkParameter_Read(0x01, 0x0000, 0x000B, new byte[] {(byte) 0x02, (byte) 0x0A}, true);
    frames.add(request);
    expectedFields = request.getDataLong();

    assert expectedFields.length == 6;

    // Only accept responses (APCI 457) from the discovery source address
    String eventFilter = "(&(source=" + srcAdress + ")" + "(" + "apci" + "=" + 457 + ")" + ")";

    return new InitializeDiscoveryResult(frames, eventFilter);
  }

  @Override
  public SerialNumber treatKnxEvent(cEMI f) {
    L_Data_cEMI frame = (L_Data_cEMI) f;

    SerialNumber serialNumber = null;

    // Bytes 0 to 5 of a response must equal the six request bytes, and bytes 6 to 11 become the
    // serial number. A frame that is not an L_Data_cEMI already fails the cast above.
    if (frame.getAPCI() == 457
        && Arrays.equals(expectedFields, Arrays.copyOfRange(frame.getDataLong(), 0, 6))) {
      serialNumber = new SerialNumber(Arrays.copyOfRange(frame.getDataLong(), 6, 12));
    }
    return serialNumber;
  }

  @Override
  public List<cEMI> finalizeDiscovery() {
    List<cEMI> frames = new ArrayList<cEMI>();
    // This is the same read as in initializeDiscovery, except the last data byte is 0xFF instead
    // of 0x0A.
    frames.add(BroadcastService.A_SystemNetworkParameter_Read(0x01, 0x0000, 0x000B, new byte[] {(byte) 0x02,
        (byte) 0xFF}, true));
    return frames;
  }
}
