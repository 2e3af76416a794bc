/*
 * Stores a coupler's CouplerConfiguration through the generic Configuration type, adding
 * getConfiguration and cacheIds, whose behavior depends on the RequestProcessingMode passed in.
 */
package com.welvera.easy.knx.coupler;

import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.osgi.fw.utils.configtree.Configuration;
import com.welvera.utils.services.RequestProcessingMode;

public abstract interface CouplerConfigurationPersistence extends
        Configuration<CouplerConfiguration>    
{
  /**
   * Returns the configuration for a coupler.
   *
   * @return the coupler configuration
   */
	public abstract CouplerConfiguration getConfiguration();
	public abstract void cacheIds(RequestProcessingMode requestProcessingMode);

}
