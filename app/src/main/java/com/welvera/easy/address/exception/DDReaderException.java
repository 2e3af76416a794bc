/*
 * Discovery failure that, unlike AddressingException, accepts any ExceptionCode rather than one
 * enum. It has no default code: both constructors take the code explicitly, with or without a
 * cause.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class DDReaderException extends AbstractDiscoveryException {

	private static final long serialVersionUID = 4872354516437449141L;
	private final ExceptionCode exceptionCode;

	public DDReaderException(String message, ExceptionCode exceptionCode, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public DDReaderException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
