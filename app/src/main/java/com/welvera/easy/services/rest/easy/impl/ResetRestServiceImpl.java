/*
 * Returns the master reset's state and type as JSON via GET, read from the reset manager that
 * Declarative Services injects through the bind and unbind methods.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.rest.easy.dto.ResetDTO;
import com.welvera.easy.services.product.ResetManager;
import com.welvera.easy.services.rest.easy.ResetRestService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/reset")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ResetRestServiceImpl implements ResetRestService {

	@Reference
	ResetManager resetManager;

	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ResetDTO getReset() {
		ResetDTO resetDTO = new ResetDTO();

		// State and type come from two separate manager calls rather than one snapshot, and a new
		// DTO is built on each request.
		resetDTO.setState(resetManager.getMasterResetState());
		resetDTO.setType(resetManager.getMasterResetType());

		return resetDTO;
	}

	// bind/unbind methods for Declarative Services
	protected void bindResetManager(ResetManager resetManager) {
		this.resetManager = resetManager;
	}

	protected void unbindResetManager(ResetManager manager) {
		if (resetManager == manager) {
			resetManager = null;
		}
	}

}
