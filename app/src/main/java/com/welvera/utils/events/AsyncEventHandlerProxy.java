package com.welvera.utils.events;

import org.osgi.service.event.Event;

/**
 * @see AsyncEventHandlerProxiesManager
 */
public interface AsyncEventHandlerProxy {

	/**
	 * When this method is called, then the thread invoking it is a proxy
	 * event consumer thread.<br>
	 * That is to say that this goal of this method is NOT to be a proxy call
	 * delegating the thread treatment.
	 */
	void proxyDoHandleEvent(Event event);
	
}
