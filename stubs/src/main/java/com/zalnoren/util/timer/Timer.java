/*
 * Stand-in for the platform's timer service (com.zalnoren.util.timer.Timer), written from its
 * callers in this program. The stubs bundle registers a working implementation
 * (com.zalnoren.stubs.TimerImpl).
 */
package com.zalnoren.util.timer;

/**
 * Delivers notifications to {@link TimerListener}s after a delay, once or repeatedly.
 * <p>
 * A registration is identified by its listener and its event id: registering the same pair again
 * replaces the earlier registration (its delay starts again), and
 * {@link #removeListener(TimerListener, int)} cancels it.
 */
public interface Timer {

	/**
	 * Registers a notification.
	 * 
	 * @param listener
	 *            the listener to notify
	 * @param priority
	 *            priority of the thread that notifies the listener, from
	 *            {@link Thread#MIN_PRIORITY} to {@link Thread#MAX_PRIORITY}
	 * @param timeType
	 *            bit 0 (1): repeated notification, every {@code timePeriod} ms, otherwise a
	 *            single one; bit 1 (2): the delay of a repeated notification counts from the
	 *            end of the previous notification rather than from its start. So 0 and 2 notify
	 *            once, 1 repeats at a fixed rate and 3 repeats with a fixed delay.
	 * @param timePeriod
	 *            delay of the first notification and period of the repeated ones, in ms
	 * @param event
	 *            the id handed to {@link TimerListener#timer(int)}
	 */
	void addNotifyListener(TimerListener listener, int priority, int timeType, long timePeriod, int event);

	/**
	 * Cancels the registration of this listener under this event id; does nothing if there is
	 * none. A notification already running finishes.
	 */
	void removeListener(TimerListener listener, int event);
}
