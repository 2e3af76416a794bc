/*
 * Stand-in for the platform's wireless access point
 * (com.zalnoren.mbs.services.network.WLANAccessPoint), written from its callers in this program.
 */
package com.zalnoren.mbs.services.network;

import java.util.Dictionary;

/**
 * An access point found by {@link WLANAdapter#scan()}.
 */
public abstract class WLANAccessPoint {

	/**
	 * @return the access point's properties, among them "SSID"
	 */
	public abstract Dictionary getProperties();
}
