package com.welvera.osgi.fw.utils.events;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler of the installation switch: the component registers itself, on activation, for
 * the installation events (opening, closing and their steps) and treats each of them in
 * {@link #doHandleEvent(Event)}.
 */
@Component
public abstract class AbstractInstallationSwitcherEventHandler implements EventHandler {

	/** The topics of the installation events. */
	protected static final String INSTALLATION_EVENT_TOPICS = "com/welvera/knxng/services/installation/InstallationEvent/*";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ServiceRegistration registration;

	@Activate
	protected void activate(BundleContext bc) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(EventConstants.EVENT_TOPIC, new String[] { INSTALLATION_EVENT_TOPICS });
		registration = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	@Deactivate
	protected void deactivate() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	@Override
	public void handleEvent(Event event) {
		try {
			doHandleEvent(event);
		} catch (RuntimeException e) {
			logger.error("error while handling installation event {}", event.getTopic(), e);
		}
	}

	/**
	 * Treats one step of an installation switch; by default it is logged.
	 */
	protected void doHandleEvent(Event event) {
		logger.debug("installation switch step {} for installation {}", event.getTopic(), event.getProperty("Id"));
	}
}
