/*
 * Preconfiguration failure carrying any ExceptionCode, such as a PreconfigurationExceptionCode
 * value. Both constructors require the code, and one also wraps an underlying cause.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class PreconfigurationException extends AbstractDiscoveryException {

	private static final long serialVersionUID = -7485801737629564141L;
	private final ExceptionCode exceptionCode;

	public PreconfigurationException(String message, ExceptionCode exceptionCode, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public PreconfigurationException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
