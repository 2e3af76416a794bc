/*
 * Links installation and installer events to the REST topics of EventDispatcherConstants and
 * publishes events through the OSGi EventAdmin service. getTopics supplies the mapping from each
 * installation-service topic to its REST topic. sendEvent wraps a topic and its property map in an
 * Event and posts it. The bind/unbind pair keeps the EventAdmin reference current.
 */
package com.welvera.knxng.services.rest.installation.events;

import com.welvera.knxng.services.installation.constants.InstallationManagerEvent;
import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * InstallationRestService Event Dispatcher.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	/**
	 * Set by bindEventAdmin and cleared by unbindEventAdmin; sendEvent dereferences it directly,
	 * so it has to be bound before any event is sent.
	 */
	@Reference
	EventAdmin eventAdmin;

	/**
	 * Build and send the generic event corresponding to an Installation.
	 *
	 * @param topic
	 * @param content
	 */
	@Override
	public void sendEvent(String topic, Map<String, Object> content) {
		Event event = new Event(topic, content);
		// postEvent hands the event to EventAdmin for asynchronous delivery, so this method
		// returns without waiting for any handler.
		eventAdmin.postEvent(event);
	}

	@Override
	public Map<String, String> getTopics() {
		// A new map is built on each call; its keys are topics published by the installation
		// service and its values are the REST topics they translate to.
		Map<String, String> topics = new HashMap<>();
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/" + InstallationManagerEvent.ADDED, EventDispatcherConstants.REST_TOPIC_INSTALLATION_ADDED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/" + InstallationManagerEvent.MODIFIED, EventDispatcherConstants.REST_TOPIC_INSTALLATION_UPDATED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/" + InstallationManagerEvent.DELETED, EventDispatcherConstants.REST_TOPIC_INSTALLATION_REMOVED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/CLOSING", EventDispatcherConstants.REST_TOPIC_INSTALLATION_CLOSING);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/CLOSED", EventDispatcherConstants.REST_TOPIC_INSTALLATION_CLOSED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/CLOSE_FAILED", EventDispatcherConstants.REST_TOPIC_INSTALLATION_ERROR_CLOSING);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/OPENING", EventDispatcherConstants.REST_TOPIC_INSTALLATION_OPENING);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/OPENED", EventDispatcherConstants.REST_TOPIC_INSTALLATION_OPENED);
		topics.put("com/welvera/knxng/services/installation/InstallationEvent/OPEN_FAILED", EventDispatcherConstants.REST_TOPIC_INSTALLATION_ERROR_OPENING);
		// The MODIFIED and ADDED installer topics both map to the one REST installer-updated
		// topic, matching the "added or modified" meaning of that constant.
		topics.put("com/welvera/knxng/services/installation/InstallerEvent/" + InstallationManagerEvent.MODIFIED, EventDispatcherConstants.REST_TOPIC_INSTALLER_UPDATED);
		topics.put("com/welvera/knxng/services/installation/InstallerEvent/" + InstallationManagerEvent.ADDED, EventDispatcherConstants.REST_TOPIC_INSTALLER_UPDATED);		
		return topics;
	}

	/**
	 * @param eventAdmin
	 *            the eventAdmin to set
	 */
	protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(final EventAdmin eventAdmin) {
		// Clears the field only when the departing service is the one held, so an unbind arriving
		// after a newer bind does not erase the newer reference.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

}
