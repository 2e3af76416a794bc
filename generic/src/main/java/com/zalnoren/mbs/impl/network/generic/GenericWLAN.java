/*
 * Describes one scanned WLAN access point by its SSID, reading its properties from a script run
 * with the interface name and the SSID.
 */
package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.WLANAccessPoint;

import java.util.Dictionary;
import java.util.Hashtable;

public class GenericWLAN extends WLANAccessPoint {

	private String ssid;

	private String ifaceName;

	public GenericWLAN(String ssid, String ifaceName) {
		this.ssid = ssid;
		this.ifaceName = ifaceName;
	}

	public Dictionary getProperties() {

		Dictionary properties = Scripts.processProperties(Scripts
				.execScript("WLANAccessPoint_getProperties", new String[] {
						ifaceName, ssid }));
		if (null == properties) {
			properties = new Hashtable(1, 1f);
		}
		// The constructor's SSID is put in last, so it replaces any SSID the script returned.
		properties.put("SSID", ssid);

		return properties;
	}

	public String toString() {
		return getProperties().toString();
	}
}
