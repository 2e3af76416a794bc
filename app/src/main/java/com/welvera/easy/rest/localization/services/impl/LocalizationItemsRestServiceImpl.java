/*
 * Exposes localization items as JSON endpoints under /v1/easy/localizationitems, registered as an
 * OSGi declarative-services component. Each handler converts between DTOs and entities with
 * LocalizationItemMapper and hands the work to the one LocalizationManager field that all requests
 * share. The bind and unbind methods keep that field in step with the service registry, and the
 * clientkey header is read on add and remove and passed through unchanged.
 */
package com.welvera.easy.rest.localization.services.impl;

import com.welvera.easy.rest.localization.dto.LocalizationItemDTO;
import com.welvera.easy.rest.localization.mapper.LocalizationItemMapper;
import com.welvera.easy.rest.localization.services.LocalizationItemsRestService;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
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
@Path("/v1/easy/localizationitems")
public class LocalizationItemsRestServiceImpl implements LocalizationItemsRestService {

	/**
	 * Set by bindLocalizationManager and cleared by unbindLocalizationManager.
	 */
	@Reference
	LocalizationManager localizationManager;

	@GET
	@Override
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<LocalizationItemDTO> getLocalizationItems() throws LocalizationException {
		return LocalizationItemMapper
				.convertToCollectionOfLocalizationItemDTO(localizationManager.getLocalizationItems());
	}

	@GET
	@Override
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}")
	public LocalizationItemDTO getLocalizationItem(@PathParam("id") Long id) throws LocalizationException {
		return LocalizationItemMapper.convertToLocalizationItemDTO(localizationManager.getLocalizationItem(id));
	}

	@POST
	@Override
	@Consumes(MediaType.APPLICATION_JSON)
	public void addLocalizationItem(LocalizationItemDTO item, @HeaderParam("clientkey") Long clientKey)
			throws LocalizationException {
		// A request with no JSON body arrives as a null item, which is rejected with BAD_REQUEST
		// before any mapping or manager call.
		if (item == null) {
			throw new LocalizationException("Try to localize a null item", LocalizationExceptionCode.BAD_REQUEST);
		}
		// The entity form of the item reaches the manager with a fixed false flag and the caller's
		// client key, which is null when the clientkey header is absent.
		localizationManager.addLocalizationItem(LocalizationItemMapper.convertToLocalizationItem(item), false,
				clientKey);
	}

	@DELETE
	@Override
	@Path("/{id}")
	public void removeLocalizationItem(@PathParam("id") Long id, @HeaderParam("clientkey") Long clientKey)
			throws LocalizationException {
		localizationManager.removeLocalizationItem(id, false, clientKey);
	}

	protected void bindLocalizationManager(LocalizationManager localizationManager) {
		this.localizationManager = localizationManager;
	}

	/**
	 * Clears the field only when the departing instance is the one held, so a replacement bound
	 * before the old one is unbound stays in place.
	 */
	protected void unbindLocalizationManager(LocalizationManager manager) {
		if (this.localizationManager == manager) {
			this.localizationManager = null;
		}
	}
}
