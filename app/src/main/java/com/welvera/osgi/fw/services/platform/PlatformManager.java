package com.welvera.osgi.fw.services.platform;

import com.welvera.osgi.fw.services.platform.exception.PlatformException;

import java.util.List;

/**
 * Access to the platform the program runs on: software versions, host name, processes, watchdog,
 * serial number and logs.
 */
public interface PlatformManager {

	/**
	 * @return the versions of the operating system, the JVM and the software.
	 */
	SoftwareVersion getSoftwareVersion();

	/**
	 * @param generatedHostname
	 *            the new host name of the box.
	 * @throws PlatformException
	 *             when the platform cannot set it.
	 */
	void setHostname(String generatedHostname) throws PlatformException;

	/**
	 * @return the host name of the box.
	 * @throws PlatformException
	 *             when the platform cannot read it.
	 */
	String getHostname() throws PlatformException;

	/**
	 * @return the host name the box has out of the factory.
	 * @throws PlatformException
	 *             when the platform cannot read it.
	 */
	String getDefaultHostname() throws PlatformException;

	/**
	 * @param processName
	 *            the process.
	 * @param state
	 *            the state to put it in.
	 * @throws PlatformException
	 *             when the platform cannot change it.
	 */
	void setProcessState(ProcessName processName, ServiceState state) throws PlatformException;

	/**
	 * @param processName
	 *            the process.
	 * @return its state.
	 * @throws PlatformException
	 *             when the platform cannot read it.
	 */
	ServiceState getProcessState(ProcessName processName) throws PlatformException;

	/**
	 * @return the processes running on the platform.
	 * @throws PlatformException
	 *             when the platform cannot list them.
	 */
	List<Process> getRunningProcesses() throws PlatformException;

	/**
	 * @param state
	 *            the watchdog state.
	 * @param delay
	 *            the watchdog delay.
	 * @throws PlatformException
	 *             when the platform cannot change it.
	 */
	void setWatchdogState(WatchdogState state, long delay) throws PlatformException;

	/**
	 * @return the watchdog state.
	 * @throws PlatformException
	 *             when the platform cannot read it.
	 */
	WatchdogState getWatchdogState() throws PlatformException;

	/**
	 * @param processName
	 *            the process.
	 * @return the information about it.
	 * @throws PlatformException
	 *             when the platform cannot read it.
	 */
	ProcessInfo getProcessInfo(ProcessName processName) throws PlatformException;

	/**
	 * @return the serial number of the box, or null when the platform has none.
	 */
	String getSerialNumber();

	/**
	 * @return the logs of the framework.
	 * @throws PlatformException
	 *             when the platform cannot read them.
	 */
	byte[] getFrameworkLogs() throws PlatformException;

	/**
	 * @throws PlatformException
	 *             when the platform cannot delete the framework logs.
	 */
	void deleteFrameworkLogs() throws PlatformException;

	/**
	 * @return an archive of the logs.
	 * @throws PlatformException
	 *             when the platform cannot build it.
	 */
	byte[] getLogsArchive() throws PlatformException;
}
