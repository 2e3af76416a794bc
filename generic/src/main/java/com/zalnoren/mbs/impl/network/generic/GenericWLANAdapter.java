package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.WLANAccessPoint;
import com.zalnoren.mbs.services.network.WLANAdapter;

public class GenericWLANAdapter extends GenericNetworkAdapter implements WLANAdapter {

	public GenericWLANAdapter(NetInterface iface) {
		super(iface);
	}

	/**
	 * 1 is the WLAN access type, matching NetworkAdapterFactory.
	 */
	public int getAccessType() {
		return 1;
	}

	/**
	 * Returns one access point per SSID reported by the scan script, or
	 * {@code null} when none were found.
	 */
	public WLANAccessPoint[] scan() {

		String ifaceName = ((GenericNetworkAdapter) this).getInterface()
				.getName();

		WLANAccessPoint[] wlans = null;
		String[] ssids = Scripts.execScript("WLANAdapter_scan",
				new String[] { ifaceName });

		// Null, not an empty array, is returned when the script finds nothing.
		if (null != ssids && ssids.length > 0) {
			wlans = new WLANAccessPoint[ssids.length];

			for (int i = 0; i < ssids.length; i++) {
				// Each access point records only the SSID and interface name; its other properties
				// are fetched by script on demand.
				wlans[i] = new GenericWLAN(ssids[i], ifaceName);
			}
		}

		return wlans;
	}

	public void setAutomaticScanMode(boolean automaticMode) {
		/*
		 * does nothing
		 */
	}

	public boolean isAutomaticScanMode() {
		/*
		 * returns always - no
		 */
		return false;
	}
}
