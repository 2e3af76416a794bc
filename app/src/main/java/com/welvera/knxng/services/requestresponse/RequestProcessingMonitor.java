package com.welvera.knxng.services.requestresponse;

/**
 * Follows the processing of the monitored requests.
 */
public interface RequestProcessingMonitor {

	/**
	 * @return true from the start of the first monitored request until the processing has been
	 *         idle for a while (download finished)
	 */
	boolean isStarted();
}
