/*
 * Exposes visualization control as endpoints under /v1/easy/visualization, registered as an OSGi
 * component. It starts and stops visualization and adds or removes items whose id is taken from
 * the path. Every handler forwards directly to the shared LocalizationManager field kept by the
 * bind and unbind methods, passing the clientkey header through unchanged.
 */
package com.welvera.easy.rest.localization.services.impl;

import com.welvera.easy.rest.localization.services.VisualizationRestService;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
@Property(name = "Publish", value = "true")
@Path("/v1/easy/visualization")
public class VisualizationRestServiceImpl implements VisualizationRestService {

	/**
	 * Set by bindLocalizationManager and cleared by unbindLocalizationManager.
	 */
	@Reference
	private LocalizationManager localizationManager;

	@POST
	@Override
	@Path("/start")
	@Consumes(MediaType.APPLICATION_JSON)
	public void startVisualization() {
		localizationManager.startVisualization();
	}

	@POST
	@Override
	@Path("/stop")
	public void stopVisualization() {
		localizationManager.stopVisualization();
	}

	@POST
	@Override
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}")
	public void addVisualizationItem(@PathParam("id") Long id, @HeaderParam("clientkey") Long clientKey)
			throws LocalizationException {
		// A null id is refused with BAD_REQUEST before the manager is called.
		if (id == null) {
			throw new LocalizationException("Try to visualize a null id", LocalizationExceptionCode.BAD_REQUEST);
		}
		localizationManager.addVisualizationItem(id, clientKey);
	}

	@DELETE
	@Override
	@Path("/{id}")
	public void removeVisualizationItem(@PathParam("id") Long id, @HeaderParam("clientkey") Long clientKey)
			throws LocalizationException {
		// The path id and the client key, which is null when the header is absent, go straight to
		// the manager.
		localizationManager.removeVisualizationItem(id, clientKey);
	}

	protected void bindLocalizationManager(LocalizationManager localizationManager) {
		this.localizationManager = localizationManager;
	}

	/**
	 * Clears the field only when the departing manager is the current one, so a replacement bound
	 * first is not lost.
	 */
	protected void unbindLocalizationManager(LocalizationManager manager) {
		if (this.localizationManager == manager) {
			this.localizationManager = null;
		}
	}
}
