/*
 * Posts REST events through the OSGi EventAdmin service and supplies the table that pairs
 * download-manager service topics with REST topics. The component framework injects EventAdmin
 * through the bind and unbind methods before sendEvent is called. One case is filtered out: an
 * item update whose state is already done is not posted. Three service-side endings (done,
 * canceled, removed) all become the single REST REMOVED topic.
 */
package com.welvera.knxng.rest.requestresponse.events;

import com.welvera.knxng.services.requestresponse.entity.DownloadItemState;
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
    public void sendEvent(String topic, Map<String, Object> params) {
        // A topic counts when it starts with the downloaditems base, so ADDED, UPDATED and REMOVED
        // all match.
        boolean isDownloadItemTopic = topic.startsWith(EventDispatcherConstants.REST_DOWNLOADITEMS_TOPIC);
        Object itemState = params.get("itemstate");
        // For the UPDATED topic, an itemstate of Integer 3 when DONE's int value is 3 counts as
        // done. A Long or String holding the same number fails equals and does not count.
        boolean isDownloadItemDone = topic.equals(EventDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_UPDATED) && itemState != null && itemState.equals(DownloadItemState.DONE.getIntValue());
        // Only a done update is dropped. Any other downloaditems event, and every downloader
        // event, is posted. postEvent delivers asynchronously, so the call returns without waiting
        // for handlers.
        if (!isDownloadItemTopic || !isDownloadItemDone) {
            Event event = new Event(topic, params);
            eventAdmin.postEvent(event);
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // The field is cleared only if the service being unbound is the one held. A newer
        // EventAdmin that was bound first therefore stays in place.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    @Override
    public Map<String, String> getTopics() {
        // A new map is built on each call, so callers can change the result without affecting
        // later calls.
        Map<String, String> topics = new HashMap<>();
        topics.put("com/welvera/knxng/services/downloadManagerEvent/UPDATED", EventDispatcherConstants.REST_TOPIC_DOWNLOADER_UPDATED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_STARTED", EventDispatcherConstants.REST_TOPIC_DOWNLOAD_STARTED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_CANCELED", EventDispatcherConstants.REST_TOPIC_DOWNLOAD_CANCELED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED", EventDispatcherConstants.REST_TOPIC_DOWNLOAD_FINISHED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_ERROR_PRODUCT_FULL", EventDispatcherConstants.REST_TOPIC_DOWNLOAD_ERROR_PRODUCT_FULL);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_CREATED", EventDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_ADDED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_UPDATED", EventDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_UPDATED);
        // DONE, CANCELED and REMOVED all map onto the same REST REMOVED topic, so a REST client
        // cannot tell which of the three happened.
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_DONE", EventDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_REMOVED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_CANCELED", EventDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_REMOVED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_REMOVED", EventDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_REMOVED);
        return topics;
    }

}
