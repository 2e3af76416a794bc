/*
 * Exposes localization mode control as endpoints under /v1/easy/localization, registered as an
 * OSGi component: reading the state, starting with a duration, stopping, and setting or reading
 * the effect. Each handler checks its input first and then delegates to the shared
 * LocalizationManager, held in one field that the bind and unbind methods maintain.
 * LocalizationMapper turns the manager's results into response DTOs.
 */
package com.welvera.easy.rest.localization.services.impl;

import com.welvera.easy.rest.localization.dto.LocalizationDTO;
import com.welvera.easy.rest.localization.dto.LocalizationEffectDTO;
import com.welvera.easy.rest.localization.mapper.LocalizationMapper;
import com.welvera.easy.rest.localization.services.LocalizationRestService;
import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.entity.Localization;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;
import com.welvera.osgi.fw.utils.validation.EnumUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
@Path("/v1/easy/localization")
public class LocalizationRestServiceImpl implements LocalizationRestService {

	@Reference
	LocalizationManager localizationManager;

	@GET
	@Override
	@Produces(MediaType.APPLICATION_JSON)
	public LocalizationDTO getLocalizationMode() throws LocalizationException {
		// The returned state comes from two separate manager reads, the localization entity and
		// the visualized channel id, which the mapper combines into one DTO.
		Localization localization = localizationManager.getLocalization();

		Long visualizedChannelId = localizationManager.getVisualizedChannelId();

		return LocalizationMapper.convertToLocalizationDTO(localization, visualizedChannelId);
	}

	@POST
	@Override
	@Path("/start")
	@Consumes(MediaType.APPLICATION_JSON)
	public void startLocalization(LocalizationDTO localization) throws LocalizationException {
		// A missing body or a negative duration is refused with BAD_REQUEST, while zero passes: a
		// duration of -1 is rejected and 0 starts localization with 0. Only the duration reaches
		// the manager.
		if (localization == null || localization.getDuration() < 0) {
			throw new LocalizationException("Try to start localization mode with bad arguments",
					LocalizationExceptionCode.BAD_REQUEST);
		}

		localizationManager.startLocalization(localization.getDuration());
	}

	@POST
	@Override
	@Path("/stop")
	public void stopLocalization() {
		localizationManager.stopLocalization();
	}

	@Override
	@PUT
	@Path("/effect/{effect}")
	public void updateEffect(@PathParam("effect") Integer effect) throws LocalizationException {
		// The integer must map to a LocalizationEffectsEnum constant through EnumUtils; when that
		// lookup yields null the request fails with BAD_REQUEST and the manager is not called. On
		// success the raw integer, not the enum constant, is passed on.
		if (EnumUtils.getEnum(LocalizationEffectsEnum.class, effect) == null) {
			throw new LocalizationException("the value of the effect is not valid", LocalizationExceptionCode.BAD_REQUEST);
		}

		localizationManager.updateLocalizationEffect(effect);
	}

	@GET
	@Override
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/effect")
	public LocalizationEffectDTO getEffect() throws LocalizationException {
		// The manager's integer effect code is wrapped into a DTO by the mapper without further
		// checks here.
		Integer localizationEffect = localizationManager.getLocalizationEffect();

		return LocalizationMapper.convertToLocalizationEffectDTO(localizationEffect);
	}

	protected void bindLocalizationManager(LocalizationManager localizationManager) {
		this.localizationManager = localizationManager;
	}

	/**
	 * Clears the reference only when it matches the instance being unbound, leaving a newer
	 * binding intact.
	 */
	protected void unbindLocalizationManager(LocalizationManager manager) {
		if (this.localizationManager == manager) {
			this.localizationManager = null;
		}
	}
}
