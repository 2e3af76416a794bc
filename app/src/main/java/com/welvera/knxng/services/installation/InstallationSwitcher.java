package com.welvera.knxng.services.installation;

/**
 * Tells the {@link InstallationSwitcherListener}s each step of an installation switch, each on its
 * own thread.
 */
public interface InstallationSwitcher {

	/**
	 * Calls the listeners for one step and waits for them to complete.
	 * 
	 * @param topic
	 *            the installation event topic of the step
	 * @param installationId
	 *            the installation id
	 */
	void switchInstallation(String topic, Long installationId);

	/**
	 * Waits for the listeners of the latest step to complete.
	 */
	void waitForSwitchersToComplete();

	/**
	 * Calls the listeners for one step, without waiting for them.
	 * 
	 * @param topic
	 *            the installation event topic of the step
	 * @param installationId
	 *            the installation id
	 */
	void launchSwitchersInThreads(String topic, Long installationId);
}
