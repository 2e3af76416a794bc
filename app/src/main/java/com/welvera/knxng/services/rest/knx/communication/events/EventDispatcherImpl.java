/*
 * Publishes coupler events through the OSGi EventAdmin and supplies the map from internal service
 * topics to the outward topics held in the constants class.
 */
package com.welvera.knxng.services.rest.knx.communication.events;

import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    @Reference
    EventAdmin eventAdmin;

    @Override
    public void sendEvent(final String topic, final Map<String, Object> params) {
        Event event = new Event(topic, params);
        // postEvent delivers the event asynchronously, so this returns before any handler runs.
        eventAdmin.postEvent(event);
    }

    @Override
    public Map<String, String> getTopics() {
        // Keys are internal service topics and values are outward topics; a new map is built on
        // every call.
        Map<String, String> topics = new HashMap<String, String>();
        topics.put("com/welvera/knxng/services/coupler/CONFLICT", EventDispatcherConstants.REST_TOPIC_COUPLER_CONFLICT);
        topics.put("com/welvera/knxng/services/coupler/FOUND", EventDispatcherConstants.REST_COUPLER_FOUND_TOPIC);
        return topics;
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        // The field is cleared only when the departing service is the bound one, so a late unbind
        // after a rebind keeps the newer reference.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
