/*
 * Immutable set of four RF routing flags: system broadcast, point-to-point broadcast routing,
 * group multicast routing and localization mode. The constructor fixes the values and there are no
 * setters; RfFilterBuilder builds and merges filters.
 */
package com.welvera.easy.knx.coupler;

public class RfFilter
{

  private boolean systemBroadcastAllowed;
  private boolean p2pBroadcastRouted;
  private boolean groupMulticastRoute;
  private boolean localizationMode;

  /**
   * All four parameters are booleans in this order, so swapped arguments still compile;
   * RfFilterBuilder.build passes them in matching order.
   */
  public RfFilter(boolean systemBroadcastAllowed, boolean p2pBroadcastRouted, boolean groupMulticastRoute,
      boolean localizationMode) {
    super();
    this.systemBroadcastAllowed = systemBroadcastAllowed;
    this.p2pBroadcastRouted = p2pBroadcastRouted;
    this.groupMulticastRoute = groupMulticastRoute;
    this.localizationMode = localizationMode;
  }

  /**
   * @return the systemBroadcastAllowed
   */
  public boolean isSystemBroadcastAllowed()
  {
    return this.systemBroadcastAllowed;
  }

  /**
   * @return the p2pBroadcastRouted
   */
  public boolean isP2pBroadcastRouted()
  {
    return this.p2pBroadcastRouted;
  }

  /**
   * @return the groupMulticastRoute
   */
  public boolean isGroupMulticastRoute()
  {
    return this.groupMulticastRoute;
  }

  /**
   * @return the localizationMode
   */
  public boolean isLocalizationMode()
  {
    return this.localizationMode;
  }

}
