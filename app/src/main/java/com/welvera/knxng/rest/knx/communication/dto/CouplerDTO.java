package com.welvera.knxng.rest.knx.communication.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * The KNX coupler as the REST API shows it: its serial number and whether it is available.
 */
public final class CouplerDTO implements Serializable {

	private static final long serialVersionUID = -4471960316021785128L;

	@SerializedName("serialnumber")
	private String serialNumber;

	/** whether the coupler answers on the bus */
	private boolean available;

	public CouplerDTO() {
	}

	public CouplerDTO(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(final boolean available) {
		this.available = available;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serialNumber);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CouplerDTO)) {
			return false;
		}
		return Objects.equals(serialNumber, ((CouplerDTO) obj).serialNumber);
	}
}
