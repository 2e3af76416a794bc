/*
 * TP SEC discovery. initializeDiscovery sends a point-to-point property value read from 0x2FF and
 * keeps its data bytes. treatKnxEvent accepts only responses that echo those bytes and reads the
 * serial number that follows them. initializeDiscovery must run first; before it, expectedFields
 * is null and every event yields null.
 */
package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TpSecDiscovery extends AbstractSecDiscovery {

  // Dynamic values
  private byte[] expectedFields = null;

  @Override
  public MediaType getMediaType() {
    return MediaType.TP;
  }

  @Override
  public InitializeDiscoveryResult initializeDiscovery() {
    List<cEMI> frames = new ArrayList<cEMI>();
    int srcAdress = 0x2FF;
    L_Data_cEMI request = P2PService.A_PropertyValue_Read(srcAdress, 0x01, 0x0000, 11, 0x01, 0x01, true);
    frames.add(request);

    expectedFields = request.getDataLong();

    // Only accept responses (APCI 982) from the discovery source address
    String eventFilter = "(&(source=" + srcAdress + ")" + "(" + "apci" + "=" + 982 + ")" + ")";
    return new InitializeDiscoveryResult(frames, eventFilter);
  }

  @Override
  public SerialNumber treatKnxEvent(cEMI f) {
    L_Data_cEMI frame = (L_Data_cEMI) f;

    SerialNumber serialNumber = null;

    // Here bytes 0 to 3 must equal expectedFields, and bytes 4 to 9 form the six-byte serial. A
    // frame that is not an L_Data_cEMI fails the cast above.
    if (frame.getAPCI() == 982
        && Arrays.equals(expectedFields, Arrays.copyOfRange(frame.getDataLong(), 0, 4))) {
      serialNumber = new SerialNumber(Arrays.copyOfRange(frame.getDataLong(), 4, 10));
    }
    return serialNumber;
  }
}
