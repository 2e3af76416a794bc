package com.welvera.easy.utils;

import com.welvera.easy.services.relearning.constants.RelearningManagerConstants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks given to {@link #askForExecution(AbstractRunnable)} on at most "thread count"
 * threads at once, in the order they were given. Each instance is made by the component factory
 * "RunnableManagerFactory" with the properties "name" (the name of its threads) and the thread
 * count set by {@link #setThreadCount(Map, int)}.
 */
@Component(factory = RunnableManager.FACTORY)
public class RunnableManager {

	public static final String FACTORY = "RunnableManagerFactory";

	/**
	 * The property holding the thread count, the same one the relearning manager is configured
	 * with.
	 */
	private static final String THREAD_COUNT = RelearningManagerConstants.DISCOVERY_THREAD_COUNT_NAME;

	private static final int DEFAULT_THREAD_COUNT = RelearningManagerConstants.DISCOVERY_THREAD_COUNT;

	private static final String NAME = "name";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Tasks waiting for a thread.
	 */
	private final LinkedList<AbstractRunnable> waitingRunnables = new LinkedList<AbstractRunnable>();

	/**
	 * Tasks being run.
	 */
	private final List<AbstractRunnable> runningRunnables = new ArrayList<AbstractRunnable>();

	private int maxThreadCount = DEFAULT_THREAD_COUNT;

	/**
	 * Number of consumer threads started and not ended.
	 */
	private int consumerCount = 0;

	private int threadNumber = 0;

	private boolean stopped = false;

	private String name = getClass().getSimpleName();

	/**
	 * Reads the thread count from the properties.
	 * 
	 * @param properties
	 *            the properties of a component
	 * @return the thread count, the default count of {@link RelearningManagerConstants} when it is
	 *         missing or not a positive number
	 */
	public static int getThreadCount(Map<String, Object> properties) {
		Object value = properties == null ? null : properties.get(THREAD_COUNT);
		int threadCount = DEFAULT_THREAD_COUNT;
		if (value instanceof Number) {
			threadCount = ((Number) value).intValue();
		} else if (value instanceof String) {
			try {
				threadCount = Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				threadCount = DEFAULT_THREAD_COUNT;
			}
		}
		return threadCount > 0 ? threadCount : DEFAULT_THREAD_COUNT;
	}

	/**
	 * Puts the thread count in the properties of a component to create.
	 * 
	 * @param properties
	 *            the properties
	 * @param threadCount
	 *            the thread count
	 */
	public static void setThreadCount(Map<Object, Object> properties, int threadCount) {
		properties.put(THREAD_COUNT, Integer.valueOf(threadCount));
	}

	@Activate
	protected void activate(Map<String, Object> properties) {
		maxThreadCount = getThreadCount(properties);
		Object configuredName = properties.get(NAME);
		if (configuredName != null) {
			name = configuredName.toString();
		}
	}

	/**
	 * Queues a task; it runs as soon as a thread is free. Tasks given after {@link #stop()} are
	 * dropped.
	 * 
	 * @param runnable
	 *            the task
	 */
	public synchronized void askForExecution(AbstractRunnable runnable) {
		if (stopped) {
			logger.warn("{} is stopped, runnable {} is not run", name, runnable.getName());
			return;
		}
		waitingRunnables.add(runnable);
		startConsumers();
	}

	/**
	 * Changes the number of threads; a lower count takes effect as running tasks end.
	 * 
	 * @param threadCount
	 *            the new count, ignored when not positive
	 */
	public synchronized void setMaxThreadCount(int threadCount) {
		if (threadCount > 0) {
			maxThreadCount = threadCount;
			startConsumers();
		}
	}

	/**
	 * Waits until every queued task has been run; more tasks may be given afterwards.
	 */
	public synchronized void terminate() {
		while (!waitingRunnables.isEmpty() || consumerCount > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				logger.warn("{} interrupted while waiting for its runnables", name);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Drops the waiting tasks and asks the running ones to stop; the manager then accepts no more
	 * tasks.
	 */
	public synchronized void stop() {
		stopped = true;
		waitingRunnables.clear();
		for (AbstractRunnable runnable : runningRunnables) {
			runnable.stopThread();
		}
		notifyAll();
	}

	/**
	 * Runs the next waiting task on the calling consumer thread.
	 * 
	 * @return false when there is no task left for this thread, which then ends
	 */
	boolean tryExecutingNext() {
		AbstractRunnable next;
		synchronized (this) {
			if (waitingRunnables.isEmpty() || consumerCount > maxThreadCount) {
				consumerCount--;
				notifyAll();
				return false;
			}
			next = waitingRunnables.removeFirst();
			runningRunnables.add(next);
		}
		try {
			next.run();
		} catch (Throwable t) {
			// The thread keeps serving the queue, so terminate() still sees every task end.
			logger.error("Runnable " + next.getName() + " of " + name + " failed", t);
		} finally {
			synchronized (this) {
				runningRunnables.remove(next);
				notifyAll();
			}
		}
		return true;
	}

	/**
	 * Starts consumer threads until there is one per waiting task, up to the thread count.
	 */
	private void startConsumers() {
		while (consumerCount < maxThreadCount && consumerCount < waitingRunnables.size() + runningRunnables.size()) {
			consumerCount++;
			Thread thread = new Thread(new RunnableConsumer(this), name + "-" + (++threadNumber));
			thread.setDaemon(true);
			thread.start();
		}
	}
}
