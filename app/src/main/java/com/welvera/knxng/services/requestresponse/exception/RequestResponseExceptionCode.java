/*
 * Fixed set of failure codes that implement ExceptionCode, so any of them can be passed to
 * RequestResponseException's constructors.
 */
package com.welvera.knxng.services.requestresponse.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum RequestResponseExceptionCode implements ExceptionCode {
	NO_REQUEST,
	REQUEST_NOT_SUPPORTED,
	UNKNOWN_ERROR,
	FULL_REQUEST_QUEUE,
	CANCEL_REQUEST_ERROR, 
	NO_KNX,
	SERVICE_ERROR, 
	REQUEST_ERROR, 
	RESPONSE_NOT_RECEIVED;

}
