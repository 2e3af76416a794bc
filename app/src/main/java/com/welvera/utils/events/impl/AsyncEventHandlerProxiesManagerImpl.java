/*
 * Sends each proxy's events through its own AbstractAsyncEventHandler, created on the proxy's
 * first event and cached in a map, so the work is queued on the EventConsumerManager and later run
 * on a consumer thread through proxyDoHandleEvent. The map is locked on itself while the handler
 * is found or created, and the event is then handed on outside that lock.
 */
package com.welvera.utils.events.impl;

import com.welvera.utils.events.AsyncEventHandlerProxiesManager;
import com.welvera.utils.events.AsyncEventHandlerProxy;
import com.welvera.utils.events.EventConsumerManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(immediate=true)
@Service
public class AsyncEventHandlerProxiesManagerImpl implements AsyncEventHandlerProxiesManager {

	@Reference
	private EventConsumerManager eventConsumerManager;

	/**
	 * Entries are added per proxy and nothing in this class removes them, so each proxy keeps one
	 * handler for the life of this component.
	 */
	private Map<AsyncEventHandlerProxy, EventHandler> asyncEventHandlerProxies = new HashMap<AsyncEventHandlerProxy, EventHandler>();
	
	@Override
	public void handleEvent(final AsyncEventHandlerProxy asyncEventHandlerProxy, Event event) {
		EventHandler asyncEventHandler;
		synchronized(asyncEventHandlerProxies) {
			asyncEventHandler = asyncEventHandlerProxies.get(asyncEventHandlerProxy);
			if(asyncEventHandler == null) {
				// The new handler gets the manager reference held at this moment, and later bind
				// or unbind calls here don't change handlers already cached; if that reference is
				// null, the handler runs the proxy's work in the caller's thread.
				asyncEventHandler = new AbstractAsyncEventHandler() {
					@Override
					protected void doHandleEvent(Event event) {
						asyncEventHandlerProxy.proxyDoHandleEvent(event);
					}
				};
				((AbstractAsyncEventHandler)asyncEventHandler).eventConsumerManager = eventConsumerManager;
				asyncEventHandlerProxies.put(asyncEventHandlerProxy, asyncEventHandler);
			}
		}
		
		// Outside the lock, so a queue call that waits for room doesn't hold up other proxies.
		asyncEventHandler.handleEvent(event);
	}
	
	protected void bindEventConsumerManager(EventConsumerManager eventConsumerManager) {
		this.eventConsumerManager = eventConsumerManager;
	}
	
	/**
	 * Clears only when the same instance is unbound, so a replacement bound first isn't erased.
	 */
	protected void unbindEventConsumerManager(EventConsumerManager eventConsumerManager) {
		if(this.eventConsumerManager == eventConsumerManager) {
			this.eventConsumerManager = null;
		}
	}

}
