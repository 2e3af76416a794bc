package com.welvera.utils.events;

import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;

/**
 * A event consumer consumes and treats {@link Event} with a given {@link AbstractAsyncEventHandler}.<br>
 * 
 * The goal of using an asynchronous treatment in a event consumer is to process long tasks without
 * delay penalty on the thread that initialize it. Indeed, using this event consumer in an OSGi component
 * only delays the endpoint of event handling.
 */
public interface EventConsumer {
	
	/**
	 * Enregistre l'evenement pour un traitement retarde.
	 */
	void queue(AbstractAsyncEventHandler eventHandler, Event event);

	/**
	 * Stops consuming events then restarts.
	 */
	void start();
	
	/**
	 * Stops consuming events
	 */
	void stop();
	
}
