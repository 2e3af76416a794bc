/*
 * Stand-in for the platform's timer listener (com.zalnoren.util.timer.TimerListener): the callback
 * of the timer service, written from its callers in this program.
 */
package com.zalnoren.util.timer;

/**
 * Receives the notifications registered through {@link Timer#addNotifyListener}.
 */
public interface TimerListener {

	/**
	 * Called when a notification falls due.
	 * 
	 * @param event
	 *            the event id given at registration
	 */
	void timer(int event);
}
