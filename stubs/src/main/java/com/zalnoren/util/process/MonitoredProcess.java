/*
 * Stand-in for the platform's monitored process (com.zalnoren.util.process.MonitoredProcess),
 * written from its callers in this program.
 */
package com.zalnoren.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An external command whose end is reported: an observer thread checks every
 * {@code observerSleepTime} ms whether the process is still running, and tells the callback once
 * it has ended ({@link TerminalMonitoredProcessCallback#onClose}) or was killed by
 * {@link #destroy()} while running ({@link TerminalMonitoredProcessCallback#onCloseHang}).
 */
public class MonitoredProcess extends Process {

	private final Process process;

	private final TerminalMonitoredProcessCallback callback;

	private final Thread observer;

	private boolean reported;

	private boolean killed;

	/**
	 * Starts the command.
	 * 
	 * @param cmd
	 *            the command and its arguments
	 * @param observerSleepTime
	 *            ms between two checks of the observer
	 * @param daemon
	 *            whether the threads watching the process are daemon threads, which do not keep
	 *            the JVM alive
	 * @param callback
	 *            told about the process, may be null
	 */
	public MonitoredProcess(String[] cmd, long observerSleepTime, boolean daemon,
			TerminalMonitoredProcessCallback callback) throws IOException {
		this(new ProcessBuilder(cmd).start(), observerSleepTime, daemon, callback);
	}

	/**
	 * Watches a process that is already started.
	 */
	protected MonitoredProcess(Process process, final long observerSleepTime, boolean daemon,
			TerminalMonitoredProcessCallback callback) {
		this.process = process;
		this.callback = callback;
		final long sleep = observerSleepTime > 0 ? observerSleepTime : 1000L;
		observer = new Thread("MonitoredProcess observer") {
			public void run() {
				while (isRunning()) {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						return;
					}
				}
				report();
			}
		};
		observer.setDaemon(daemon);
		observer.start();
	}

	private boolean isRunning() {
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	/**
	 * Waits for what the subclass still has to deliver before the end is reported.
	 */
	protected void awaitOutput() throws InterruptedException {
	}

	/**
	 * Tells the callback once that the process ended.
	 */
	private void report() {
		try {
			awaitOutput();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean wasKilled;
		synchronized (this) {
			if (reported) {
				return;
			}
			reported = true;
			wasKilled = killed;
		}
		if (callback != null) {
			if (wasKilled) {
				callback.onCloseHang(this);
			} else {
				callback.onClose(this);
			}
		}
	}

	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	public InputStream getInputStream() {
		return process.getInputStream();
	}

	public InputStream getErrorStream() {
		return process.getErrorStream();
	}

	/**
	 * Waits for the end of the process; the callback has been told when this returns.
	 */
	public int waitFor() throws InterruptedException {
		int exit = process.waitFor();
		report();
		return exit;
	}

	public int exitValue() {
		return process.exitValue();
	}

	/**
	 * Kills the process if it is still running.
	 */
	public void destroy() {
		synchronized (this) {
			if (!reported && isRunning()) {
				killed = true;
			}
		}
		process.destroy();
	}

	TerminalMonitoredProcessCallback getCallback() {
		return callback;
	}
}
