/*
 * Serial-number reading failure that accepts any ExceptionCode instead of a single enum. Both
 * constructors require the code, and one also keeps the underlying cause.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class SerialNumberReaderException extends AbstractDiscoveryException {

	private static final long serialVersionUID = 4872354516437449141L;
	private final ExceptionCode exceptionCode;

	public SerialNumberReaderException(String message, ExceptionCode exceptionCode, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public SerialNumberReaderException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
