package com.welvera.osgi.fw.utils.events;

/**
 * Raised when the events waited for by a {@link BlockingEventHandler} did not all arrive in time.
 */
public class EventNotReceivedException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventNotReceivedException(String message) {
		super(message);
	}

	public EventNotReceivedException(String message, Throwable cause) {
		super(message, cause);
	}
}
