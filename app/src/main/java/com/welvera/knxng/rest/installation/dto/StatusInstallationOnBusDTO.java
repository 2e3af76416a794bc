/*
 * Wraps a single int that Gson reads from or writes to "iscurrentinstallationonbus"; it is a
 * number rather than a boolean, and it is 0 when unset.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

public class StatusInstallationOnBusDTO {

	@SerializedName("iscurrentinstallationonbus")
	private int statusCurrentInstallationOnBus;

	public int getCurrentInstallationOnBus() {
		return statusCurrentInstallationOnBus;
	}

	public void setCurrentInstallationOnBus(int statusCurrentInstallationOnBus) {
		this.statusCurrentInstallationOnBus = statusCurrentInstallationOnBus;
	}
}
