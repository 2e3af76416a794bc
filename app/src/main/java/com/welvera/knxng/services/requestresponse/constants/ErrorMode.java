package com.welvera.knxng.services.requestresponse.constants;

/**
 * Chooses what happens after a request fails; there are only two outcomes.
 */
public enum ErrorMode {
	/**
	 * Ignore an error which occurs on a request and continue.
	 */
	IGNORE,
	/**
	 * Retry / Repeat a Request if it failed.
	 */
	RETRY;
}
