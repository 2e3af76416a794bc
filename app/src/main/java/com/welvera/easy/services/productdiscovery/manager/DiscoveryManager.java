/*
 * Contract for a runnable discovery manager. start takes an argument map and returns the resulting
 * DiscoveryState, and stop ends a run. onCemiFrameReceived feeds it incoming KNX frames. The other
 * methods expose or clear discovered products, both from the last run and from persistence, and
 * reload or reset the manager.
 */
package com.welvera.easy.services.productdiscovery.manager;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.product.DiscoveredProduct;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

public interface DiscoveryManager extends Runnable {

  DiscoveryState start(Map<String, Object> arguments);

  void stop();

  DiscoveryState getState();

  void setState(DiscoveryState state);

  Collection<DiscoveredProduct> getDiscoveredProductsInPersistence(Map<String, Object> arguments);

  Collection<DiscoveredProduct> getLastDiscoveredProducts();

  void clearDiscoveredProducts(Map<String, Object> arguments);

  DateTime getLastDiscoveryDate();

  void updateConfiguration(Map<String, Object> configuration);

  void onCemiFrameReceived(cEMI cemiFrame);

  void stopListeningEvents();

  void reloadManager();

  void cleanManager();

  void cleanPersistence();

}
