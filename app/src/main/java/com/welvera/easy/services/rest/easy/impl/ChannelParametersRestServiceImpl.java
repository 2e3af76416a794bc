/*
 * Exposes channel parameters over JAX-RS under /v1/easy/channelparameters as a Felix SCR component
 * registered with a Publish property. Reads build a filter map under the key
 * "channel.parameters.id" and pass it, with a null channel id, to ParameterChannelManager. They
 * then convert the returned Parameter list to DTOs through a ChannelParameterMapper created for
 * each request from the CatalogService. The update merges the same id key with the DTO's editable
 * properties into one property map. Both referenced services are set and cleared by the bind and
 * unbind callbacks at the end.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;
import com.welvera.easy.rest.easy.mapper.ChannelParameterMapper;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ParameterChannelManager;
import com.welvera.easy.services.rest.easy.ChannelParametersRestService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/channelparameters")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ChannelParametersRestServiceImpl implements ChannelParametersRestService {

	/**
	 * Serves both reads and the update; every call passes a null channel id.
	 */
	@Reference
	ParameterChannelManager parameterChannelManager;
	/**
	 * Handed to each ChannelParameterMapper created for a read.
	 */
	@Reference
	CatalogService catalogService;

	@Override
	@GET
	@Produces("application/json")
	public List<ParameterChannelDTO> getChannelParameters(@QueryParam("id") List<Long> ids) {
		Map<String, Object> filter = null;
		if (ids != null && !ids.isEmpty()) {
			filter = new HashMap<>();
			filter.put("channel.parameters.id", ids);
		}
		List<Parameter> parameters = parameterChannelManager.getParameters(null, filter);
		return new ChannelParameterMapper(catalogService).channelParameterListToChannelsParameterDTOList(parameters);
	}

	@Override
	@GET
	@Produces("application/json")
	@Path("/{id}")
	public ParameterChannelDTO getChannelParameters(@PathParam("id") Long id) throws ChannelException {
		Map<String, Object> filter = null;
		if (id != null) {
			filter = new HashMap<>();
			filter.put("channel.parameters.id", Arrays.asList(id));
		}
		List<Parameter> parameters = parameterChannelManager.getParameters(null, filter);
		if (parameters.size() != 1) {
			throw new ChannelException("Parameter not found", ChannelExceptionCode.PARAMETER_ERROR);
		}
		return new ChannelParameterMapper(catalogService)
				.channelParameterToChannelsParameterDTO(parameters.get(0));
	}

	/**
	 * The path id goes in first and the editable properties are added after it, so an editable
	 * property under the same key would replace the id entry.
	 */
	@Override
	@PUT
	@Consumes("application/json")
	@Path("/{id}")
	public void updateParameterChannel(@PathParam("id") Long id, ParameterChannelDTO parameterDTO)
			throws ChannelException {

		Map<String, Object> properties = new HashMap<>();
		properties.put("channel.parameters.id", Arrays.asList(id));
		properties.putAll(parameterDTO.getEditableProperties());
		parameterChannelManager.updateParameter(null, properties);
	}

	/**
	 * SCR bind callback that stores the injected manager.
	 */
	protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
		this.parameterChannelManager = parameterChannelManager;
	}

	/**
	 * Clears the field only if the departing service is the one currently bound, so a replacement
	 * bound before the old one is unbound stays in place.
	 */
	protected void unbindParameterChannelManager(ParameterChannelManager manager) {
		if (parameterChannelManager == manager) {
			parameterChannelManager = null;
		}
	}

	/**
	 * SCR bind callback for the catalog used by the mappers.
	 */
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * Same identity check as the other unbind, so a newer binding is not wiped.
	 */
	protected void unbindCatalogService(CatalogService service) {
		if (catalogService == service) {
			catalogService = null;
		}
	}

}
