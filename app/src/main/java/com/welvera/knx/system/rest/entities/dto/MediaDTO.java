package com.welvera.knx.system.rest.entities.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A KNX media as the REST API shows it. Type and state are the int values of MediaType and
 * MediaState (state 1 is connected, 0 disconnected).
 */
public final class MediaDTO implements Serializable {

	private static final long serialVersionUID = -1683702934576106553L;

	private Long id;

	@SerializedName("mediatype")
	private int mediaType;

	@SerializedName("mediastate")
	private int mediaState;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getMediaState() {
		return mediaState;
	}

	public void setMediaState(int mediaState) {
		this.mediaState = mediaState;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, mediaType, mediaState);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MediaDTO)) {
			return false;
		}
		MediaDTO other = (MediaDTO) obj;
		return Objects.equals(id, other.id) && mediaType == other.mediaType && mediaState == other.mediaState;
	}
}
