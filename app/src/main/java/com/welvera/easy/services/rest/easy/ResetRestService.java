/*
 * Declares a single read of reset status returned as a ResetDTO.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.rest.easy.dto.ResetDTO;

public interface ResetRestService {

  public ResetDTO getReset();

}
