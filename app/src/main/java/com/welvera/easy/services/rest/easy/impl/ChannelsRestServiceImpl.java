/*
 * Serves channels and their parameters under /v1/easy/channels. Channel reads go through
 * getChannelsDTO, which builds a ChannelFilterBuilder query with
 * withoutInstanceChannel(LocalizationChannel.class) and withIsInputOrOutputOrDeviceChannel(true),
 * runs it on ChannelDAO and maps the result with a shared ChannelMapper. Parameter reads load one
 * channel from the DAO and map its parameter list with a ChannelParameterMapper built per call
 * from the CatalogService. Channel updates go to ChannelManager, and parameter updates go to
 * ParameterChannelManager scoped by channel id. The five referenced services are set and cleared
 * by bind and unbind callbacks, each unbind clearing only the instance it receives.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.rest.easy.dto.ChannelDTO;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;
import com.welvera.easy.rest.easy.mapper.ChannelMapper;
import com.welvera.easy.rest.easy.mapper.ChannelParameterMapper;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.easy.services.channel.ParameterChannelManager;
import com.welvera.easy.services.rest.easy.ChannelsRestService;
import com.welvera.osgi.fw.jaxrsconnector.header.ETagCache;
import com.welvera.osgi.fw.services.translation.TranslationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/easy/channels")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ChannelsRestServiceImpl implements ChannelsRestService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	ChannelManager channelManager;
	@Reference
	ParameterChannelManager parameterChannelManager;
	@Reference
	ChannelDAO channelDao;
	@Reference
	CatalogService catalogService;
	@Reference
	TranslationManager translationManager;

	/**
	 * Created once per component instance and shared by all channel reads, unlike the parameter
	 * mapper, which needs the catalog and is built per call.
	 */
	private final ChannelMapper channelMapper = new ChannelMapper();

	/**
	 * The two fixed filter criteria always apply, and ids narrow the query only when non-null and
	 * non-empty, so an empty list adds no id criterion; for example, ids [5] gives a filter for id
	 * 5 plus the two fixed criteria.
	 */
	private List<ChannelDTO> getChannelsDTO (List<Long> ids) {
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		channelFilterBuilder.withoutInstanceChannel (LocalizationChannel.class);
		channelFilterBuilder.withIsInputOrOutputOrDeviceChannel (true);
		if (ids != null && !ids.isEmpty()) {
			channelFilterBuilder.withChannelIds(ids);
		}
		List<Channel> channels = channelDao.getChannels(channelFilterBuilder.build());
		return channelMapper.channelsToChannelDTOs(channels);
	}

	/**
	 * The language header is accepted but not passed on, so it does not change the result.
	 */
	@Override
	@GET
	@ETagCache
	@Produces("application/json")
	public List<ChannelDTO> getChannels(@HeaderParam("language") String language, @QueryParam("id") List<Long> ids) {
		return getChannelsDTO(ids);
	}

	/**
	 * Wraps the single id in a list and reuses the list query, so an id excluded by the fixed
	 * criteria, such as a LocalizationChannel, is treated as not found.
	 */
	@Override
	@GET
	@Path ("/{id}")
	@ETagCache
	@Produces("application/json")
	public ChannelDTO getChannels(@HeaderParam("language") String language, @PathParam("id") Long id) {
		List<ChannelDTO> channelDTOs = getChannelsDTO(Arrays.asList(id));
		// Returns null for no match, which JAX-RS sends as an empty response; if several channels
		// came back, only the first is used.
		if (channelDTOs.isEmpty()) {
			return null;
		}
		else {
			return channelDTOs.get(0);
		}
	}

	@Override
	@PUT
	@Path("/{id}")
	@Consumes("application/json")
	public void updateChannel(
			@PathParam("id") Long channelId,
			ChannelDTO channeldto)
					throws ChannelException {
		// IllegalArgumentException from the manager is rewrapped as ChannelException, keeping the
		// original as cause and passing a null code.
		try {
			channelManager.updateChannel(channelId, channeldto.getEditableProperties());
		}
		catch (IllegalArgumentException e) {
			throw new ChannelException(e.getMessage(), e, null);
		}
	}

	@Override
	@POST
	@Path("/{id}/reset")
	public void resetChannel(@PathParam("id") Long id) {
		logger.error("Not implemented");
	}

	@Override
	@GET
	@Produces("application/json")
	@Path("/{channelid}/channelparameters")
	public List<ParameterChannelDTO> getParametersOfChannel(@PathParam("channelid") Long id) {
		// Starts empty, so an unknown channel id yields an empty list rather than null, unlike the
		// single-channel read.
		List<ParameterChannelDTO> result = new ArrayList<>();

		Channel channel = channelDao.getChannel(id);
		if (channel != null) {
			result.addAll(new ChannelParameterMapper(catalogService)
					.channelParameterListToChannelsParameterDTOList(channel.getParameterList()));
		}
		return result;
	}

	@Override
	@PUT
	@Consumes("application/json")
	@Path("/{channelid}/channelparameters/{id}")
	public void updateParameterChannel(
			@PathParam("id") Long id,
			@PathParam("channelid") Long channelId,
			ParameterChannelDTO parameterDTO) throws ChannelException {
		
		// Rejects a missing body before building the map; otherwise the id list and editable
		// properties go to the manager with the channel id, so PUT /channels/4/channelparameters/9
		// sends channel 4 with [9].
		if (parameterDTO == null) {
			throw new ChannelException("Parameter is null. No parameter to update.", ChannelExceptionCode.PARAMETER_ERROR);
		}
		Map<String, Object> properties = new HashMap<>();
		properties.put("channel.parameters.id", Arrays.asList(id));
		properties.putAll(parameterDTO.getEditableProperties());
		parameterChannelManager.updateParameter(channelId, properties);
	}

	/**
	 * SCR bind callback for the manager used by updateChannel.
	 */
	protected void bindChannelManager(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	/**
	 * Clears the field only when the departing service is the bound one, so a newer binding
	 * survives an out-of-order unbind.
	 */
	protected void unbindChannelManager(ChannelManager manager) {
		if (channelManager == manager) {
			channelManager = null;
		}
	}

	/**
	 * SCR bind callback for the manager used by the parameter update.
	 */
	protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
		this.parameterChannelManager = parameterChannelManager;
	}

	protected void unbindParameterChannelManager(ParameterChannelManager manager) {
		if (parameterChannelManager == manager) {
			parameterChannelManager = null;
		}
	}

	/**
	 * SCR bind callback for the DAO behind every read.
	 */
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}

	/**
	 * SCR bind callback for the catalog given to the parameter mapper.
	 */
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		if (catalogService == service) {
			catalogService = null;
		}
	}

	protected void bindTranslationManager(TranslationManager translationManager) {
		this.translationManager = translationManager;
	}

	protected void unbindTranslationManager(TranslationManager manager) {
		if (translationManager == manager) {
			translationManager = null;
		}
	}

}
