/*
 * Starts and stops coupler RF filters described by an RfFilter, with variants that lock and
 * unlock; the start methods and stopFilters declare KnxCouplerException, while
 * unlockAndStopFilters and getTimerRefreshTime declare none.
 */
package com.welvera.easy.knx.coupler;

import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;

public abstract interface CouplerFiltersControllerService
{

  /**
   * @return the refreshTime
   */
  public abstract long getTimerRefreshTime();

  public abstract void startAndLockFilters(RfFilter rfFilter) throws KnxCouplerException;

  public abstract void stopFilters() throws KnxCouplerException;

  public abstract void startFilters(RfFilter rfFilter) throws KnxCouplerException;

  public abstract void unlockAndStopFilters();

}
