/*
 * Strategy for discovering one product profile: initializeDiscovery yields frames to send plus an
 * event filter, treatKnxEvent turns each incoming frame into a SerialNumber or null, and
 * finalizeDiscovery yields closing frames.
 */
package com.welvera.easy.services.productdiscovery.profile;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.List;

public interface ProfileDiscovery {

  InitializeDiscoveryResult initializeDiscovery();

  SerialNumber treatKnxEvent(cEMI event);

  List<cEMI> finalizeDiscovery();

  MediaType getMediaType();

  ProductProfile getproductProfile();

}
