/*
 * Stand-in for the platform's request/response matcher
 * (com.zalnoren.mbs.services.knx.layerApp.RequestResponseMatcher), written from its caller in this
 * program (the synchronous request/response service).
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * Tells whether a received frame answers a request.
 */
public interface RequestResponseMatcher {

	/**
	 * @param request
	 *            the frame that was sent
	 * @param response
	 *            a frame that was received
	 * @return true if the response answers the request
	 */
	boolean match(cEMI request, cEMI response);
}
