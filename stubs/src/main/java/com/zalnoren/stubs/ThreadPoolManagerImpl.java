/*
 * Stand-in for the platform's thread pool service: the implementation of
 * com.zalnoren.util.threadpool.ThreadPoolManager that the stubs bundle registers.
 */
package com.zalnoren.stubs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * Jobs run at once on an idle pooled thread or on a new one, so a job that runs for long (a
 * consumer loop) holds up no other job; a thread left idle for a minute ends.
 */
public class ThreadPoolManagerImpl implements ThreadPoolManager {

	private final Log log;

	private final ExecutorService pool;

	public ThreadPoolManagerImpl(Log log) {
		this.log = log;
		pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(),
				TimerImpl.daemonThreads("ThreadPool"));
	}

	public void execute(final Runnable job, final String name) {
		pool.execute(new Runnable() {
			public void run() {
				Thread thread = Thread.currentThread();
				String poolName = thread.getName();
				thread.setName(poolName + " [" + name + "]");
				try {
					job.run();
				} catch (Throwable t) {
					log.error("Job '" + name + "' failed", t);
				} finally {
					thread.setName(poolName);
				}
			}
		});
	}

	/**
	 * Takes no more jobs and interrupts the running ones.
	 */
	public void stop() {
		pool.shutdownNow();
	}
}
