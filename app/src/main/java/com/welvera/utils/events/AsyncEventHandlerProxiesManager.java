package com.welvera.utils.events;

import org.osgi.service.event.Event;

/**
 * This manager will handle some event proxies in an asynchronous way.<br>
 * This means that an event will be owned by a group of event consumers in a same thread
 * according to the priority.
 * @see EventConsumerManager.
 * 
 * <p>
 * This proxy use has been set in order to allow some events to be dispatched
 * to another sub thread pool of event consumer.
 * For example, the bus frame event handlers (knx commands) has to be treated
 * as fast as possible and has to be treated in a sub thread pool different
 * than event consumers that are doing lot of stuffs.
 */
public interface AsyncEventHandlerProxiesManager {

	/**
	 * Each proxy is paired with one queued handler, so its events pass through the consumer
	 * manager and reach proxyDoHandleEvent on a consumer thread.
	 */
	void handleEvent(AsyncEventHandlerProxy proxy, Event event);

}
