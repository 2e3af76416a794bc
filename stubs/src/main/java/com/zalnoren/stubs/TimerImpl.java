/*
 * Stand-in for the platform's timer service: the implementation of com.zalnoren.util.timer.Timer
 * that the stubs bundle registers.
 */
package com.zalnoren.stubs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * One scheduling thread keeps the due times; each notification runs on a thread of its own pool,
 * so a slow listener delays no other one. A repeated registration never runs twice at the same
 * time: a fixed-rate tick that falls due while the previous notification still runs is skipped.
 */
public class TimerImpl implements Timer {

	private final Log log;

	private final Map registrations = new HashMap();

	private final ScheduledExecutorService scheduler;

	private final ExecutorService notifiers;

	public TimerImpl(Log log) {
		this.log = log;
		scheduler = new ScheduledThreadPoolExecutor(1, daemonThreads("Timer scheduler"));
		((ScheduledThreadPoolExecutor) scheduler).setRemoveOnCancelPolicy(true);
		notifiers = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue(), daemonThreads("Timer notifier"));
	}

	static ThreadFactory daemonThreads(final String name) {
		return new ThreadFactory() {
			private int count;

			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + " " + (++count));
				t.setDaemon(true);
				return t;
			}
		};
	}

	public void addNotifyListener(TimerListener listener, int priority, int timeType, long timePeriod, int event) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		Registration registration = new Registration(listener, priority, timeType, Math.max(0L, timePeriod), event);
		synchronized (registrations) {
			if (scheduler.isShutdown()) {
				return;
			}
			Registration old = (Registration) registrations.put(registration.key, registration);
			if (old != null) {
				old.cancel();
			}
			registration.dueTime = System.currentTimeMillis() + registration.period;
			registration.schedule(registration.period);
		}
	}

	public void removeListener(TimerListener listener, int event) {
		synchronized (registrations) {
			Registration old = (Registration) registrations.remove(new Key(listener, event));
			if (old != null) {
				old.cancel();
			}
		}
	}

	/**
	 * Cancels every registration and stops the threads.
	 */
	public void stop() {
		synchronized (registrations) {
			for (Iterator it = registrations.values().iterator(); it.hasNext();) {
				((Registration) it.next()).cancel();
			}
			registrations.clear();
			scheduler.shutdownNow();
		}
		notifiers.shutdown();
	}

	/** Identity of a registration: the listener object and the event id. */
	private static final class Key {
		private final TimerListener listener;
		private final int event;

		Key(TimerListener listener, int event) {
			this.listener = listener;
			this.event = event;
		}

		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).listener == listener && ((Key) o).event == event;
		}

		public int hashCode() {
			return System.identityHashCode(listener) * 31 + event;
		}
	}

	private final class Registration implements Runnable {
		final Key key;
		final int priority;
		final boolean repeated;
		final boolean fixedDelay;
		final long period;
		/** Wall-clock ms of the next fixed-rate tick. */
		long dueTime;
		ScheduledFuture future;
		boolean cancelled;
		boolean running;

		Registration(TimerListener listener, int priority, int timeType, long period, int event) {
			this.key = new Key(listener, event);
			this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
			this.repeated = (timeType & 1) != 0;
			this.fixedDelay = (timeType & 2) != 0;
			// A repeated notification needs a period, or it would spin.
			this.period = repeated ? Math.max(1L, period) : period;
		}

		/** Called with the registrations locked. */
		void schedule(long delay) {
			if (!cancelled && !scheduler.isShutdown()) {
				future = scheduler.schedule(this, Math.max(0L, delay), TimeUnit.MILLISECONDS);
			}
		}

		/** Called with the registrations locked. */
		void cancel() {
			cancelled = true;
			if (future != null) {
				future.cancel(false);
			}
		}

		/** The due time has come: hand the notification to a notifier thread. */
		public void run() {
			synchronized (registrations) {
				if (cancelled) {
					return;
				}
				if (!repeated) {
					// Done once delivered: the listener may register the same pair again.
					registrations.remove(key);
					cancelled = true;
				} else if (!fixedDelay) {
					dueTime += period;
					schedule(dueTime - System.currentTimeMillis());
				}
				if (running) {
					return;
				}
				running = true;
			}
			try {
				notifiers.execute(new Runnable() {
					public void run() {
						notifyListener();
					}
				});
			} catch (RuntimeException e) {
				// stopped meanwhile
				synchronized (registrations) {
					running = false;
				}
			}
		}

		void notifyListener() {
			Thread thread = Thread.currentThread();
			int oldPriority = thread.getPriority();
			try {
				thread.setPriority(priority);
				key.listener.timer(key.event);
			} catch (Throwable t) {
				log.error("Timer listener " + key.listener + " failed on event " + key.event, t);
			} finally {
				thread.setPriority(oldPriority);
				synchronized (registrations) {
					running = false;
					if (repeated && fixedDelay) {
						schedule(period);
					}
				}
			}
		}
	}
}
