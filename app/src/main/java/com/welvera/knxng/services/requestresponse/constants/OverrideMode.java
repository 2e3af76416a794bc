/*
 * Two override modes, with a lookup by exact name.
 */
package com.welvera.knxng.services.requestresponse.constants;

public enum OverrideMode {
	DIRECT, BATCH;

	/**
	 * Case-sensitive; unknown or null input returns null instead of throwing like valueOf.
	 */
	public static OverrideMode get(String overrideMode) {

		for (OverrideMode mode : OverrideMode.values()) {
			if (mode.name().equals(overrideMode)) {
				return mode;
			}
		}

		return null;
	}
}
