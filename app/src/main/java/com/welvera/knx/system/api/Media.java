package com.welvera.knx.system.api;

import com.welvera.easy.common.MediaState;
import com.welvera.easy.common.MediaType;

/**
 * A KNX media of the system (the data link to the bus): its id, its type (TP or RF) and its
 * connection state.
 */
public class Media {

	private Long id;

	private MediaType mediaType;

	private MediaState mediaState;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaState getMediaState() {
		return mediaState;
	}

	public void setMediaState(MediaState mediaState) {
		this.mediaState = mediaState;
	}
}
