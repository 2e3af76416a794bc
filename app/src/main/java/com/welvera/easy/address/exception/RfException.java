/*
 * RF failure whose code is limited to RfExceptionCode. Unlike AddressingException it has no
 * message-only constructor, so every instance is built with a code supplied by the caller.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class RfException extends AbstractDiscoveryException {

	private static final long serialVersionUID = -7047593643790870272L;

	private final RfExceptionCode exceptionCode;

	public RfException(String message, RfExceptionCode code) {
		super(message);
		exceptionCode = code;
	}

	public RfException(Throwable cause, RfExceptionCode code) {
		super(cause);
		exceptionCode = code;
	}

	public RfException(String message, Throwable cause, RfExceptionCode code) {
		super(message, cause);
		exceptionCode = code;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
