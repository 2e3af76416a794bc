/*
 * Declarative-services component that maps internal network event topics to REST topics and
 * publishes events through OSGi EventAdmin. getTopics builds a new map on every call, keyed by
 * source topic with the REST topic as value. sendEvent wraps a topic and its parameters in an
 * Event and posts it asynchronously through the EventAdmin held by the bind and unbind methods.
 */
package com.welvera.knxng.network.rest.core.events;

import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The Class EventDispatcherImpl.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	@Reference
	EventAdmin eventAdmin;

	@Override
	public void sendEvent(String topic, Map<String, Object> params) {
		Event event = new Event(topic, params);
		this.eventAdmin.postEvent(event);
	}

	@Override
	public Map<String, String> getTopics() {
		Map<String, String> topics = new HashMap<String, String>();
		
		// Keys are the prefix plus an uppercase suffix, matching the topics NetworkEventHandler
		// posts, so ".../NetworkEvent/ADDED" leads to "com/welvera/server/networkinterface/ADDED".
		topics.put(NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX + EventDispatcherConstants.ADDED,
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_ADDED);
		
		// Several sources share one target: DISABLED and UNLINKED both become DISCONNECTED, and
		// ENABLED and LINKED both become CONNECTED.
		topics.put(NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX + EventDispatcherConstants.DISABLED,
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_DISCONNECTED);

		topics.put(NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX + EventDispatcherConstants.ENABLED,
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_CONNECTED);

		topics.put(NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX + EventDispatcherConstants.LINKED,
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_CONNECTED);

		topics.put(NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX + EventDispatcherConstants.REMOVED,
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_REMOVED);

		topics.put(NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX + EventDispatcherConstants.UNLINKED,
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_DISCONNECTED);

		// This is the only key not built from the network event prefix, and it is the only source
		// for the UPDATED topic.
		topics.put("com/welvera/osgi/fw/system/networkEvent/CHANGED",
				EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_UPDATED);

		return topics;
	}

	/**
	 * Event admin binder.
	 * 
	 * @param eventAdmin
	 *            event admin
	 */
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Event admin unbinder.
	 * 
	 * @param admin
	 *            event admin
	 */
	protected void unbindEventAdmin(EventAdmin admin) {
		// Clears the field only when the departing service is the one held, so a replacement that
		// is already bound is kept.
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}

}
