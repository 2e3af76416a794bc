/*
 * Addressing failure whose code is restricted to AddressingExceptionCode and returned through the
 * inherited getExceptionCode contract.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class AddressingException extends AbstractDiscoveryException {

	private static final long serialVersionUID = -7047593643790870272L;

	private final AddressingExceptionCode exceptionCode;

	public AddressingException(String message, AddressingExceptionCode code) {
		super(message);
		exceptionCode = code;
	}

	public AddressingException(Throwable cause, AddressingExceptionCode code) {
		super(cause);
		exceptionCode = code;
	}

	public AddressingException(String message, Throwable cause, AddressingExceptionCode code) {
		super(message, cause);
		exceptionCode = code;
	}

	/**
	 * The one constructor without a code parameter; it sets UNKNOWN_ERROR so a message-only
	 * failure still reports a code.
	 */
	public AddressingException(String message) {
		super(message);
		exceptionCode = AddressingExceptionCode.UNKNOWN_ERROR;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
