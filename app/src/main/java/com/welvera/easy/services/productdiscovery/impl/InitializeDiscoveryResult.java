package com.welvera.easy.services.productdiscovery.impl;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.List;

/**
 * What a profile discovery gives when it starts: the frames to send on the bus and the LDAP
 * event filter that selects the answers (null when the answers do not come as bus events).
 */
public class InitializeDiscoveryResult {

	private final List<cEMI> frames;

	private final String eventFilter;

	public InitializeDiscoveryResult(List<cEMI> frames, String eventFilter) {
		this.frames = frames;
		this.eventFilter = eventFilter;
	}

	public List<cEMI> getFrames() {
		return frames;
	}

	public String getEventFilter() {
		return eventFilter;
	}
}
