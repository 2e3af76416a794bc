/*
 * Contract for discovering a coupler and handling address conflicts: addressCoupler and
 * resolveConflict return a CouplerConflictCauseEnum and may throw KnxCouplerException, while
 * listening, periodic discovery, stopping, status sending and reset declare no exceptions.
 */
package com.welvera.easy.knx.coupler;

import com.welvera.easy.common.CouplerConflictCauseEnum;
import com.welvera.easy.knx.communication.entity.CouplerConflictActionEnum;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;

/***
 * Focus on discovering coupler
 */

public abstract interface CouplerDiscoverer
{
  public abstract CouplerConflictCauseEnum addressCoupler(boolean startListening)
          throws KnxCouplerException;

  public abstract CouplerConflictCauseEnum resolveConflict(CouplerConflictActionEnum eventconflictActionEnum) throws KnxCouplerException;

  public abstract void startListening();

  public abstract void startPeriodicDiscovery();

  public abstract void stopDiscovery();
 

  public abstract void sendCurrentStatus();

  public abstract void reset();

}
