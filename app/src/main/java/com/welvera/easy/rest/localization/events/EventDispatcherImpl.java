/*
 * Declarative Services component that extends AbstractEventDispatcher. It supplies a table that
 * pairs service-side topic names with the topics from EventDispatcherConstants, and it publishes
 * events through the bound EventAdmin. The bind and unbind methods manage the single shared
 * EventAdmin field that sendEvent reads.
 */
package com.welvera.easy.rest.localization.events;

import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {
    
    /**
     * Set and cleared by the bind and unbind methods below; sendEvent dereferences it, so it must
     * be bound before any event is sent.
     */
    @Reference
    EventAdmin eventAdmin;

	private Logger logger = LoggerFactory.getLogger(getClass()); 
	
	@Override
	public void sendEvent(String topic, Map<String, Object> params) {
		logger.debug("send event " + topic);
		
		// postEvent hands the event to EventAdmin for asynchronous delivery, so this method
		// returns before handlers run.
		Event event = new Event(topic, params);
		eventAdmin.postEvent(event);		
	}

	@Override
	public Map<String, String> getTopics() {
		// A new map is built on every call, holding eleven pairs keyed by the "knxng/services"
		// names, each valued with the matching constant.
		Map<String, String> topics = new HashMap<String, String>();
		
		topics.put("com/welvera/knxng/services/localization/REFRESH", EventDispatcherConstants.LOCALIZATION_TOPIC_REFRESH);
		topics.put("com/welvera/knxng/services/localization/STARTED", EventDispatcherConstants.LOCALIZATION_TOPIC_STARTED);
		topics.put("com/welvera/knxng/services/localization/STOPPED", EventDispatcherConstants.LOCALIZATION_TOPIC_STOPPED);
		// The service UPDATED topic pairs with the effect-update constant, not a plain
		// localization one.
		topics.put("com/welvera/knxng/services/localization/UPDATED", EventDispatcherConstants.LOCALIZATION_EFFECT_TOPIC_UPDATED);
		
		topics.put("com/welvera/knxng/services/localizationitem/ADDED", EventDispatcherConstants.LOCALIZATION_ITEM_TOPIC_ADDED);
		topics.put("com/welvera/knxng/services/localizationitem/REMOVED", EventDispatcherConstants.LOCALIZATION_ITEM_TOPIC_REMOVED);
		
		topics.put("com/welvera/knxng/services/localization/ERROR", EventDispatcherConstants.LOCALIZATION_TOPIC_ERROR);
		
		// Localization and visualization topics
		topics.put("com/welvera/knxng/services/localization/visualization/STARTED",EventDispatcherConstants.LOCALIZATION_AND_VISUALIZATION_TOPIC_STARTED);
		topics.put("com/welvera/knxng/services/localization/visualization/STOPPED",EventDispatcherConstants.LOCALIZATION_AND_VISUALIZATION_TOPIC_STOPPED);
		
		topics.put("com/welvera/knxng/services/visualization/ADDED",EventDispatcherConstants.VISUALIZATION_ITEM_ADDED);
		topics.put("com/welvera/knxng/services/visualization/DELETED",EventDispatcherConstants.VISUALIZATION_ITEM_DELETED);
		return topics;
	}
	
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;        
    }
    
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // Clears the field only when the reference being unbound is the one currently held, so a
        // late unbind of an older EventAdmin does not erase a newer binding.
        if(this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
