/*
 * Stand-in for the platform's thread pool service (com.zalnoren.util.threadpool.ThreadPoolManager),
 * written from its callers in this program. The stubs bundle registers a working implementation
 * (com.zalnoren.stubs.ThreadPoolManagerImpl).
 */
package com.zalnoren.util.threadpool;

/**
 * Runs jobs on pooled threads.
 */
public interface ThreadPoolManager {

	/**
	 * Runs the job on a pooled thread, which carries the given name while the job runs. Returns at
	 * once.
	 * 
	 * @param job
	 *            the job
	 * @param name
	 *            name of the job, for the thread and the logs
	 */
	void execute(Runnable job, String name);
}
