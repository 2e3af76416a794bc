package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the bus events while a profile discovery listens (registered by the discovery manager
 * with the event filter of the profile) and hands the received frames to the manager.
 */
public class ApciEventHandler extends AbstractAsyncEventHandler {

	private static final String FRAME_EVENT_TOPIC = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";

	private static final String FRAME_PROPERTY = "frame";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final DiscoveryManager discoveryManager;

	public ApciEventHandler(DiscoveryManager discoveryManager) {
		this.discoveryManager = discoveryManager;
	}

	@Override
	protected void doHandleEvent(Event event) {
		if (event == null) {
			return;
		}
		if (FRAME_EVENT_TOPIC.equals(event.getTopic())) {
			Object frame = event.getProperty(FRAME_PROPERTY);
			if (frame instanceof cEMI) {
				discoveryManager.onCemiFrameReceived((cEMI) frame);
			}
		} else {
			// connect and disconnect of the data link
			logger.info("Data link event during discovery: {}", event.getTopic());
		}
	}
}
