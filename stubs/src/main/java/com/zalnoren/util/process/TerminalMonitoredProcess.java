/*
 * Stand-in for the platform's terminal process (com.zalnoren.util.process.TerminalMonitoredProcess),
 * written from its callers in this program.
 */
package com.zalnoren.util.process;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A {@link MonitoredProcess} whose output is read for the caller: every line of its standard and
 * error output goes to the callback ({@link TerminalMonitoredProcessCallback#onOutLine},
 * {@link TerminalMonitoredProcessCallback#onErrLine}), so its own input and error streams read as
 * empty. The end is reported after the last line.
 */
public class TerminalMonitoredProcess extends MonitoredProcess {

	private volatile Thread outReader;

	private volatile Thread errReader;

	public TerminalMonitoredProcess(String[] cmd, long observerSleepTime, boolean daemon,
			TerminalMonitoredProcessCallback callback) throws IOException {
		super(new ProcessBuilder(cmd).start(), observerSleepTime, daemon, callback);
		outReader = startReader(super.getInputStream(), false, daemon);
		errReader = startReader(super.getErrorStream(), true, daemon);
	}

	private Thread startReader(final InputStream in, final boolean err, boolean daemon) {
		Thread reader = new Thread("TerminalMonitoredProcess " + (err ? "err" : "out")) {
			public void run() {
				BufferedReader lines = new BufferedReader(new InputStreamReader(in));
				TerminalMonitoredProcessCallback callback = getCallback();
				try {
					for (String line = lines.readLine(); line != null; line = lines.readLine()) {
						if (callback == null) {
							continue;
						}
						if (err) {
							callback.onErrLine(line, TerminalMonitoredProcess.this);
						} else {
							callback.onOutLine(line, TerminalMonitoredProcess.this);
						}
					}
				} catch (IOException e) {
					// the stream was closed: the process is gone
				}
			}
		};
		reader.setDaemon(daemon);
		reader.start();
		return reader;
	}

	protected void awaitOutput() throws InterruptedException {
		// The observer may call this from inside the super constructor, before the readers exist.
		synchronized (this) {
			while (outReader == null || errReader == null) {
				wait(100L);
			}
		}
		outReader.join();
		errReader.join();
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	public InputStream getErrorStream() {
		return new ByteArrayInputStream(new byte[0]);
	}
}
