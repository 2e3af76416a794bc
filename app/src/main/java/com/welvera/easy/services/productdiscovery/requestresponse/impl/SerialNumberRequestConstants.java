/*
 * String keys shared by the serial number request factory and provider: the discovery request type
 * and the property key under which the frame collection travels.
 */
package com.welvera.easy.services.productdiscovery.requestresponse.impl;

public class SerialNumberRequestConstants {
  public static final String SERIAL_NUMBER_RF_READ_DISCOVERY = "serialNumberRfReadDiscovery";

  public static final String SERIAL_NUMBER_DISCOVERY = "serialNumberDiscovery";

  public static final String FRAMES = "frames";

  private SerialNumberRequestConstants() {
    // Prevent instantiation
  }
}
