package com.welvera.easy.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run by a {@link RunnableManager}. {@link #run()} calls {@link #doRun()}, which ends early
 * by throwing a {@link RunnableException}, then always calls {@link #onFinally()}. A task can be
 * asked to stop with {@link #stopThread()}; it notices it at its next
 * {@link #checkIfShouldStop()}.
 */
public abstract class AbstractRunnable implements Runnable {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The arguments subclasses give to their log messages.
	 */
	protected Object[] logInfo;

	private volatile boolean stopRequested = false;

	/**
	 * The thread running the task, null when it is not running.
	 */
	private volatile Thread runningThread;

	@Override
	public void run() {
		runningThread = Thread.currentThread();
		try {
			checkIfShouldStop();
			doRun();
		} catch (RunnableException e) {
			logger.info("Runnable {} ended before its end: {}", getName(), e.getMessage());
			logger.debug("Cause of the end of runnable " + getName(), e);
		} catch (RuntimeException e) {
			logger.error("Runnable " + getName() + " failed", e);
		} finally {
			runningThread = null;
			try {
				onFinally();
			} finally {
				// The thread goes back to its manager and may run another task.
				Thread.interrupted();
			}
		}
	}

	/**
	 * The work of the task.
	 * 
	 * @throws RunnableException
	 *             to end the task early
	 */
	protected abstract void doRun() throws RunnableException;

	/**
	 * @return the name of the task, for the logs
	 */
	public abstract String getName();

	/**
	 * Called after {@link #doRun()}, whether it ended normally or not. Does nothing here.
	 */
	protected void onFinally() {
		// nothing by default
	}

	/**
	 * Asks the task to stop and interrupts the thread running it, if any.
	 */
	public void stopThread() {
		stopRequested = true;
		Thread thread = runningThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * @throws RunnableException
	 *             when the task was asked to stop
	 */
	protected void checkIfShouldStop() throws RunnableException {
		if (stopRequested) {
			throw new RunnableException("Runnable " + getName() + " was asked to stop");
		}
	}

	/**
	 * Ends the task because of a failure.
	 * 
	 * @param cause
	 *            the failure
	 * @throws RunnableException
	 *             always, with the failure as cause
	 */
	protected void interruptThread(Throwable cause) throws RunnableException {
		throw new RunnableException("Runnable " + getName() + " interrupted: " + cause.getMessage(), cause);
	}
}
