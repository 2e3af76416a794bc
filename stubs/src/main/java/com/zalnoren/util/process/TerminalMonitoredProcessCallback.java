/*
 * Stand-in for the platform's process callback
 * (com.zalnoren.util.process.TerminalMonitoredProcessCallback), written from its callers in this
 * program.
 */
package com.zalnoren.util.process;

/**
 * Told what a {@link MonitoredProcess} or a {@link TerminalMonitoredProcess} does.
 */
public interface TerminalMonitoredProcessCallback {

	/**
	 * A line the process wrote to its standard output (terminal processes only).
	 */
	void onOutLine(String line, TerminalMonitoredProcess process);

	/**
	 * A line the process wrote to its error output (terminal processes only).
	 */
	void onErrLine(String line, TerminalMonitoredProcess process);

	/**
	 * The process ended by itself.
	 */
	void onClose(MonitoredProcess process);

	/**
	 * The process was still running when {@link MonitoredProcess#destroy()} was called, and was
	 * killed.
	 */
	void onCloseHang(MonitoredProcess process);
}
