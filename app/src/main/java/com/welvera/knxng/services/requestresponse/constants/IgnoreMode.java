package com.welvera.knxng.services.requestresponse.constants;

/**
 * Per the constant comments, both *_NO_MORE_EXISTS modes may be combined, but
 * ALLOW_REQUEST_FAILURE must stand alone.
 */
public enum IgnoreMode {

	/**
	 * Does not allow a request failure but ignore a communication failure for channels no more existing.
	 * Can be used in conjunction with other mode.
	 */
	CHANNEL_NO_MORE_EXISTS,
	/**
	 * Does not allow a request failure but ignore a communication failure for products no more present in the environment.
	 * Can be used in conjunction with other mode.
	 */
	PRODUCT_NO_MORE_EXISTS,
	/**
	 * Allow request to fail for the entire group
	 * Cannot be used in conjunction with other modes
	 */
	ALLOW_REQUEST_FAILURE;

}
