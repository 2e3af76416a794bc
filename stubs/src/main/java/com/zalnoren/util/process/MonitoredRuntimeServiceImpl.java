/*
 * Stand-in for the platform's process service: the implementation of MonitoredRuntimeService that
 * the stubs bundle registers.
 */
package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.zalnoren.util.ref.Log;

/**
 * Starts commands as {@link MonitoredProcess}es, logs their end and kills those still running when
 * the service stops.
 */
public class MonitoredRuntimeServiceImpl implements MonitoredRuntimeService {

	private static final long OBSERVER_SLEEP_TIME = 1000L;

	private final Log log;

	private final Set running = new HashSet();

	private boolean stopped;

	public MonitoredRuntimeServiceImpl(Log log) {
		this.log = log;
	}

	public Process exec(final String[] cmdarray, String[] envp, File dir) throws IOException {
		synchronized (running) {
			if (stopped) {
				throw new IOException("The process service is stopped");
			}
		}
		final String command = java.util.Arrays.asList(cmdarray).toString();
		Process process = Runtime.getRuntime().exec(cmdarray, envp, dir);
		MonitoredProcess monitored = new MonitoredProcess(process, OBSERVER_SLEEP_TIME, true,
				new TerminalMonitoredProcessCallback() {
					public void onOutLine(String line, TerminalMonitoredProcess p) {
					}

					public void onErrLine(String line, TerminalMonitoredProcess p) {
					}

					public void onClose(MonitoredProcess p) {
						ended(p);
						if (log.getDebug()) {
							log.debug("Process " + command + " ended with " + p.exitValue(), null);
						}
					}

					public void onCloseHang(MonitoredProcess p) {
						ended(p);
						log.warning("Process " + command + " was killed while running", null);
					}
				});
		synchronized (running) {
			running.add(monitored);
		}
		return monitored;
	}

	private void ended(MonitoredProcess p) {
		synchronized (running) {
			running.remove(p);
		}
	}

	/**
	 * Kills the processes still running; later calls to exec fail.
	 */
	public void stop() {
		Object[] left;
		synchronized (running) {
			stopped = true;
			left = running.toArray();
		}
		for (int i = 0; i < left.length; i++) {
			((MonitoredProcess) left[i]).destroy();
		}
	}
}
