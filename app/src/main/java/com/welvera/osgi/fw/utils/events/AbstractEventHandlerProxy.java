package com.welvera.osgi.fw.utils.events;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the components that register themselves as {@link EventHandler}: the event goes to
 * {@link #doHandleEvent(Event)}, and an exception it throws is logged here, so that the event
 * admin keeps delivering to the handler.
 */
public abstract class AbstractEventHandlerProxy implements EventHandler {

	private final Logger proxyLogger = LoggerFactory.getLogger(AbstractEventHandlerProxy.class);

	@Override
	public void handleEvent(Event event) {
		try {
			doHandleEvent(event);
		} catch (RuntimeException e) {
			proxyLogger.error("error while handling event {} in {}", event.getTopic(), getClass().getName(), e);
		}
	}

	/**
	 * Treats an event of one of the topics this handler is registered for.
	 */
	protected abstract void doHandleEvent(Event event);
}
