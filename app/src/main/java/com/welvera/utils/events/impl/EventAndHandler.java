/*
 * Immutable pair taken from an AbstractEventConsumer queue: the event, and the handler whose
 * doHandleEvent will process it on the consumer thread; either may be null.
 */
package com.welvera.utils.events.impl;

import org.osgi.service.event.Event;

/**
 * {@link AbstractEventConsumer}.
 * Simple container :
 * <ul>
 * <li> Event
 * <li> Handler
 * </ul>
 */
public class EventAndHandler {
	private final AbstractAsyncEventHandler handler;
	private final Event event;
	
	public EventAndHandler(final AbstractAsyncEventHandler handler, final Event event) {
		this.handler = handler;
		this.event = event;
	}
	
	public AbstractAsyncEventHandler getHandler() {
		return handler;
	}
	
	public Event getEvent() {
		return event;
	}
}
