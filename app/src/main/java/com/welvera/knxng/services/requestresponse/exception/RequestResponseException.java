/*
 * Exception that pairs a message, a cause or both with an ExceptionCode, handing each combination
 * straight to the matching EntityException constructor.
 */
package com.welvera.knxng.services.requestresponse.exception;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class RequestResponseException extends EntityException {
	private static final long serialVersionUID = 2755037824409163348L;

	public RequestResponseException(String message, Throwable cause, ExceptionCode code) {
		super(message, cause, code);
	}


	/**
	 * This form takes no cause; use the first constructor when wrapping another failure.
	 */
	public RequestResponseException(String message, ExceptionCode code) {
		super(message, code);
	}


	public RequestResponseException(Throwable cause, ExceptionCode code) {
		super(cause, code);
	}
}
