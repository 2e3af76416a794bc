/*
 * Stand-in for the platform's wireless adapter (com.zalnoren.mbs.services.network.WLANAdapter),
 * written from its callers in this program.
 */
package com.zalnoren.mbs.services.network;

/**
 * A wireless {@link NetworkAdapter} (access type 1).
 */
public interface WLANAdapter extends NetworkAdapter {

	/**
	 * @return the access points in reach, or null when none was found
	 */
	WLANAccessPoint[] scan();

	void setAutomaticScanMode(boolean automaticMode);

	boolean isAutomaticScanMode();
}
