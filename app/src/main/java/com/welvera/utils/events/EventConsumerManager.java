package com.welvera.utils.events;

import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;

/**
 * Queues handler and event pairs; the implementation later sends each pair to a consumer chosen by
 * the event topic.
 */
public interface EventConsumerManager {
	
	/**
	 * Enregistre l'evenement pour un traitement retarde.
	 */
	void queue(AbstractAsyncEventHandler eventHandler, Event event);

}
