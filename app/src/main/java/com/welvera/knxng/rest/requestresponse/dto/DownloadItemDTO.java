package com.welvera.knxng.rest.requestresponse.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A download item as the REST API shows it: the id of the product to download, the date the item
 * was created and the int code of its state (0 when it has none).
 */
public final class DownloadItemDTO implements Serializable {

	/** the id (the product id as text). */
	private String id;

	/** the creationdate. */
	@SerializedName("creationdate")
	private String creationDate;

	/** the state. */
	private int state;

	/**
	 * The no-argument constructor lets Gson create the instance before it fills the fields.
	 */
	public DownloadItemDTO() {
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final String creationDate) {
		this.creationDate = creationDate;
	}

	public int getState() {
		return state;
	}

	public void setState(final int state) {
		this.state = state;
	}

}
