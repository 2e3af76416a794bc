/*
 * Stand-in for the platform's state listener
 * (com.zalnoren.mbs.services.platform.PlatformStateListener), written from its callers in this
 * program. The stubs bundle notifies the registered listeners
 * (com.zalnoren.stubs.PlatformStateNotifier).
 */
package com.zalnoren.mbs.services.platform;

/**
 * A service told when the platform changes state: 100 once it runs, {@link Integer#MAX_VALUE}
 * when it stops.
 */
public interface PlatformStateListener {

	/**
	 * @return how long, in ms, the platform waits for {@link #stateChanged(int)} to return for
	 *         this state; 0 to wait until it returns
	 */
	long getTimeout(int state);

	void stateChanged(int state);
}
