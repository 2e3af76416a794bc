/*
 * Stand-in for the platform's state notification: tells the registered
 * com.zalnoren.mbs.services.platform.PlatformStateListener services when the platform runs and
 * when it stops.
 */
package com.zalnoren.stubs;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import com.zalnoren.mbs.services.platform.PlatformStateListener;
import com.zalnoren.util.ref.Log;

/**
 * The platform runs (state 100) once the framework has started; a listener that comes later is
 * told at once. When the stubs bundle stops, every listener is told the platform stops
 * ({@link Integer#MAX_VALUE}). Each listener is told on a thread of its own, and waited for as
 * long as its {@link PlatformStateListener#getTimeout(int)} says.
 */
public class PlatformStateNotifier implements FrameworkListener, ServiceTrackerCustomizer {

	static final int RUNNING = 100;

	static final int STOPPING = Integer.MAX_VALUE;

	private final BundleContext bc;

	private final Log log;

	private final ServiceTracker tracker;

	private volatile boolean running;

	public PlatformStateNotifier(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		tracker = new ServiceTracker(bc, PlatformStateListener.class.getName(), this);
	}

	public void start() {
		bc.addFrameworkListener(this);
		tracker.open();
		if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
			platformRuns();
		}
	}

	/**
	 * Tells every listener that the platform stops, then lets them go.
	 */
	public void stop() {
		bc.removeFrameworkListener(this);
		running = false;
		Object[] listeners = tracker.getServices();
		for (int i = 0; listeners != null && i < listeners.length; i++) {
			tell((PlatformStateListener) listeners[i], STOPPING);
		}
		tracker.close();
	}

	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED) {
			platformRuns();
		}
	}

	private void platformRuns() {
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
		}
		Object[] listeners = tracker.getServices();
		for (int i = 0; listeners != null && i < listeners.length; i++) {
			tell((PlatformStateListener) listeners[i], RUNNING);
		}
	}

	public Object addingService(ServiceReference reference) {
		final PlatformStateListener listener = (PlatformStateListener) bc.getService(reference);
		if (listener != null && running) {
			// Not on the registering thread, which may hold locks of its own.
			Thread t = new Thread("Platform state " + RUNNING) {
				public void run() {
					tell(listener, RUNNING);
				}
			};
			t.setDaemon(true);
			t.start();
		}
		return listener;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		bc.ungetService(reference);
	}

	private void tell(final PlatformStateListener listener, final int state) {
		long timeout;
		try {
			timeout = listener.getTimeout(state);
		} catch (RuntimeException e) {
			timeout = 0;
		}
		Thread t = new Thread("Platform state " + state) {
			public void run() {
				try {
					listener.stateChanged(state);
				} catch (Throwable e) {
					log.error("Platform state listener " + listener + " failed on state " + state, e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			t.join(Math.max(0L, timeout));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (t.isAlive()) {
			log.warning("Platform state listener " + listener + " still busy with state " + state + " after " + timeout + " ms", null);
		}
	}
}
