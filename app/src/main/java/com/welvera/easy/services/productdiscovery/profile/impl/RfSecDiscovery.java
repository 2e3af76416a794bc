/*
 * RF SEC discovery. initializeDiscovery sends one point-to-point property value read from address
 * 0x2FF. It registers no event filter and keeps no state, and no incoming event ever yields a
 * serial number.
 */
package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.ArrayList;
import java.util.List;

public class RfSecDiscovery extends AbstractSecDiscovery {

  @Override
  public MediaType getMediaType() {
    return MediaType.RF;
  }

  @Override
  public SerialNumber treatKnxEvent(cEMI frame) {
    // Not asynchronous response
    return null;
  }

  @Override
  public InitializeDiscoveryResult initializeDiscovery() {
    List<cEMI> frames = new ArrayList<cEMI>();
    int srcAdress = 0x2FF;
    L_Data_cEMI request = P2PService.A_PropertyValue_Read(srcAdress, 0x01, 0x0000, 11, 0x01, 0x01, true);
    frames.add(request);
    return new InitializeDiscoveryResult(frames, null);
  }
}
