/*
 * Serial-number discovery failure tied to SerialNumberDiscoveryExceptionCode. Every constructor
 * takes the code, together with a message, a cause or both.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class SNDiscoveryException extends AbstractDiscoveryException {

	private static final long serialVersionUID = 5064024893420129161L;

	private final SerialNumberDiscoveryExceptionCode exceptionCode;

	public SNDiscoveryException(String message, SerialNumberDiscoveryExceptionCode code) {
		super(message);
		exceptionCode = code;
	}

	/**
	 * With only a cause, Exception takes the message from cause.toString(), or null if the cause
	 * is null.
	 */
	public SNDiscoveryException(Throwable cause, SerialNumberDiscoveryExceptionCode code) {
		super(cause);
		exceptionCode = code;
	}

	public SNDiscoveryException(String message, Throwable cause, SerialNumberDiscoveryExceptionCode code) {
		super(message, cause);
		exceptionCode = code;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
