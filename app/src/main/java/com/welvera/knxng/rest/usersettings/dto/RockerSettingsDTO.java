package com.welvera.knxng.rest.usersettings.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Data Transfer Object from and to REST Web Service to configure rocker mode
 */
public class RockerSettingsDTO implements Serializable {

	/**
	 * Fixed serialVersionUID keeps Java-serialized instances readable after field changes; change
	 * it only to reject old forms.
	 */
	private static final long serialVersionUID = 7469192893938142142L;

	// rocker is deactivated by default
	@SerializedName(value = "rockeractivated")
	private boolean rockerActivated = false;

	/**
	 * Constructor with rocker activation.
	 * 
	 * @param rockerActivation
	 */
	public RockerSettingsDTO(boolean rockerActivation) {
		// The value given here replaces the false default.
		this.rockerActivated = rockerActivation;
	}

	/**
	 * @param rockerActivation
	 *            the rockerActivation to set
	 */
	public void setRockerActivated(boolean rockerActivation) {
		this.rockerActivated = rockerActivation;
	}

	/**
	 * @return the rockerActivation
	 */
	public boolean isRockerActivated() {
		return this.rockerActivated;
	}

}
