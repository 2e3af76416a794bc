package com.welvera.knx.system.rest.services;

import com.welvera.knx.system.api.exceptions.MediaException;
import com.welvera.knx.system.rest.entities.dto.MediaDTO;

import java.util.List;

/**
 * REST service of the KNX medias: their state, and connecting or disconnecting one.
 */
public interface MediaRestService {

	List<MediaDTO> getMedias(List<Long> ids);

	MediaDTO getMedia(Long id) throws MediaException;

	void connectMedia(Long id) throws MediaException;

	void disconnectMedia(Long id) throws MediaException;
}
