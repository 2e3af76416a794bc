/*
 * Serves GET /v1/knx/configuration as JSON, filling in only the physical address read from the
 * bound KNX media service. The domain address and pin code are left at 0. The service reference is
 * set and cleared by the component runtime through the bind and unbind methods.
 */
package com.welvera.knx.system.rest.services.impl;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.knx.system.rest.entities.dto.ConfigurationDTO;
import com.welvera.knx.system.rest.services.ConfigurationRestService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The implementation of {@link ConfigurationRestService}
 * 
 */
@Path("/v1/knx/configuration")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ConfigurationRestServiceImpl implements ConfigurationRestService {


	@Reference
	KnxMediaService knxMediaService;

	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ConfigurationDTO getConfiguration() {
		ConfigurationDTO configurationDTO = new ConfigurationDTO();
		// Needs a bound service, because the field is null after an unbind, and the physical
		// address is sent as its toString() text.
		configurationDTO.setPhysicalAddress(knxMediaService.getPhysicalAddress().toString());
		return configurationDTO;
	}
	
	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
		
	}

	/**
	 * Clears the field only when it still holds the instance being unbound, so a late unbind of an
	 * old service does not drop a newer binding.
	 */
	protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
		if (this.knxMediaService == knxMediaService) {
			this.knxMediaService = null;
		}
	}
}
