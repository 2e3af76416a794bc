/*
 * Bridges export events to REST topics through the OSGi EventAdmin. getTopics maps each internal
 * export event topic to a REST topic constant: reset, the IDLE, RUNNING, DONE and FAILED statuses,
 * and export-required. sendEvent wraps a topic and its parameters in an Event and posts it. The
 * component runtime injects the EventAdmin through the bind and unbind methods.
 */
package com.welvera.knxng.rest.easyexport.events;

import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Event dispatcher for the export generator.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	@Reference
	EventAdmin eventAdmin;

	/**
	 * @see com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher#sendEvent(java.lang.String,
	 *      java.util.Map)
	 */
	@Override
	public void sendEvent(String topic, Map<String, Object> params) {
		Event event = new Event(topic, params);
		// postEvent queues the event for asynchronous delivery, so the call returns before any
		// handler runs.
		eventAdmin.postEvent(event);
	}

	/**
	 * @see com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher#getTopics()
	 */
	@Override
	public Map<String, String> getTopics() {
		// A new map is built on each call, so callers can change it without affecting later calls.
		Map<String, String> topics = new HashMap<String, String>();
		topics.put("com/welvera/services/export/ExportEvent/RESET",
				EventDispatcherConstants.REST_TOPIC_EXPORT_RESETED);
		// The key is built from the status's string form, so it must match the topic suffix the
		// export service uses for that status.
		topics.put("com/welvera/services/export/ExportEvent/" + ExportStatus.IDLE,
				EventDispatcherConstants.REST_TOPIC_EXPORT_IDLE);
		topics.put("com/welvera/services/export/ExportEvent/" + ExportStatus.RUNNING,
				EventDispatcherConstants.REST_TOPIC_EXPORT_STARTED);
		topics.put("com/welvera/services/export/ExportEvent/" + ExportStatus.DONE,
				EventDispatcherConstants.REST_TOPIC_EXPORT_FINISHED);
		topics.put("com/welvera/services/export/ExportEvent/" + ExportStatus.FAILED,
				EventDispatcherConstants.REST_TOPIC_EXPORT_FAILED);
		topics.put("com/welvera/services/export/ExportEvent/EXPORTREQUIRED",
				EventDispatcherConstants.REST_TOPIC_EXPORT_REQUIRED);
		return topics;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// The field is cleared only when the unbound instance is the current one, so a late unbind
		// of an old reference cannot drop a newer binding.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
