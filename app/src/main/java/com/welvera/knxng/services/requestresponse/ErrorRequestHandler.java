package com.welvera.knxng.services.requestresponse;

import org.osgi.service.event.Event;

/**
 * Handles a request whose processing failed for good (retries exhausted or errors ignored): the
 * product it concerns is put aside so that its other requests do not run.
 */
public interface ErrorRequestHandler {

	/**
	 * Hands the error of a request to the services that blacklist its product.
	 * 
	 * @param event the ERROR_HANDLE event of the failed request (id, group, IgnoreMode,
	 *            skipItemCreation, ...)
	 * @return true when the product of the request is blacklisted, so the requests left in the
	 *         queue must not run
	 */
	boolean blacklistProduct(Event event);
}
