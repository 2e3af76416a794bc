package com.welvera.osgi.fw.utils.rest;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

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
 * Re-sends internal events under the topics of the REST API. On activation the component
 * registers itself for the internal topics, the keys of {@link #getTopics()}; each event received
 * is sent again through {@link #sendEvent(String, Map)} under the REST topic its topic maps to,
 * with the same properties.
 */
@Component
public abstract class AbstractEventDispatcher implements EventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ServiceRegistration registration;

	private Map<String, String> topics;

	@Activate
	protected void activate(BundleContext bc) {
		topics = getTopics();
		Set<String> internalTopics = topics.keySet();
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(EventConstants.EVENT_TOPIC, internalTopics.toArray(new String[internalTopics.size()]));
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
		Map<String, String> topicMap = topics == null ? getTopics() : topics;
		String restTopic = topicMap.get(event.getTopic());
		if (restTopic == null) {
			logger.debug("no REST topic for event {}", event.getTopic());
			return;
		}
		Map<String, Object> content = new HashMap<String, Object>();
		for (String name : event.getPropertyNames()) {
			if (!EventConstants.EVENT_TOPIC.equals(name)) {
				content.put(name, event.getProperty(name));
			}
		}
		try {
			sendEvent(restTopic, content);
		} catch (RuntimeException e) {
			logger.error("could not send REST event {} for {}", restTopic, event.getTopic(), e);
		}
	}

	/**
	 * Sends an event of the REST API.
	 *
	 * @param topic
	 *            the REST topic
	 * @param content
	 *            the properties of the internal event
	 */
	public abstract void sendEvent(String topic, Map<String, Object> content);

	/**
	 * @return the internal topics listened to, each mapped to the REST topic it is sent under
	 */
	public abstract Map<String, String> getTopics();
}
