/*
 * Stand-in for the platform's process service (com.zalnoren.util.process.MonitoredRuntimeService),
 * written from its callers in this program. The stubs bundle registers a working implementation
 * (MonitoredRuntimeServiceImpl).
 */
package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;

/**
 * Starts external commands whose end the platform watches.
 */
public interface MonitoredRuntimeService {

	/**
	 * Starts a command, like {@link Runtime#exec(String[], String[], File)}.
	 * 
	 * @param cmdarray
	 *            the command and its arguments
	 * @param envp
	 *            the environment as name=value, or null to inherit this one
	 * @param dir
	 *            the working directory, or null for this one
	 * @return the running process
	 */
	Process exec(String[] cmdarray, String[] envp, File dir) throws IOException;
}
