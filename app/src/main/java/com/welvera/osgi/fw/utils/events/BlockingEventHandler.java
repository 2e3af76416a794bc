package com.welvera.osgi.fw.utils.events;

import java.util.List;

import org.osgi.service.event.Event;

/**
 * An event handler, registered as soon as it is created, that lets a thread wait until the events
 * it expects have arrived. Create it before triggering the action that sends the events, so that
 * none is missed.
 */
public interface BlockingEventHandler {

	/**
	 * Waits with the default time-out; see {@link #waitForBarrier(int)}.
	 */
	void waitForBarrier() throws EventNotReceivedException;

	/**
	 * Waits until the expected events have arrived, then stops listening.
	 *
	 * @param timeoutInSeconds
	 *            the longest wait
	 * @throws EventNotReceivedException
	 *             when they did not all arrive in time, or the wait was interrupted
	 */
	void waitForBarrier(int timeoutInSeconds) throws EventNotReceivedException;

	/**
	 * @return the awaited events received so far, in their order of arrival
	 */
	List<Event> getEvents();
}
