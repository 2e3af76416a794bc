package com.welvera.knx.system.rest.services;

import com.welvera.knx.system.rest.entities.dto.ConfigurationDTO;

/**
 * REST service giving the KNX configuration of the box (its physical address).
 */
public interface ConfigurationRestService {

	ConfigurationDTO getConfiguration();
}
