/*
 * Declares operations that read the discovery status and control a discovery run: start, stop and
 * finish. Further operations read and change the cyclic discovery settings, or activate or extend
 * their period.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.rest.easy.dto.CyclicDiscoveryDTO;
import com.welvera.easy.rest.easy.dto.DiscoveryDTO;

public interface DiscoveryRestService {

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/discovery
	 */
	public DiscoveryDTO getDiscovery();

	public void startDiscoveryFactory();

	public void startDiscoveryExisting();

	public void stopDiscovery();

	public void activateOrExtendAutomaticCyclicDiscoveryPeriod();

	public CyclicDiscoveryDTO getCyclicDiscovery();

  /**
   * A null DTO or a null field leaves the matching setting unchanged.
   */
  public void updateCyclicDiscovery(CyclicDiscoveryDTO cyclicDiscoveryDTO) throws ProductException;

  public void finishDiscovery();
}
