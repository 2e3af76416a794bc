/*
 * Declares a read of relearning status as a RelearningDTO and calls that start, finish, stop
 * scanning or stop relearning.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.rest.easy.dto.RelearningDTO;

public interface RelearningRestService {

  public RelearningDTO getRelearning();
  
  public void startRelearning();

  public void finishRelearning();
  
  public void stopScanning();
  
  public void stopRelearning();
}
