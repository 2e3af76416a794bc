/*
 * Stand-in for the platform's time helper (com.zalnoren.util.time.Time), written from its callers
 * in this program.
 */
package com.zalnoren.util.time;

/**
 * Clock for measuring delays and timeouts.
 */
public final class Time {

	private static final long ORIGIN = System.nanoTime();

	private Time() {
	}

	/**
	 * Milliseconds of a monotonic clock: a changed wall clock does not move it, so the difference
	 * of two ticks is the time elapsed between them.
	 */
	public static long getTick() {
		return (System.nanoTime() - ORIGIN) / 1000000L;
	}
}
