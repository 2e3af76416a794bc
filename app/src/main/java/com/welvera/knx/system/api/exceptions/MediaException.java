package com.welvera.knx.system.api.exceptions;

/**
 * Raised when an operation on a KNX media fails; carries the code of the failure and the cause.
 */
public class MediaException extends Exception {

	private static final long serialVersionUID = 2961027443871907315L;

	private final MediaExceptionCode exceptionCode;

	public MediaException(Throwable cause, MediaExceptionCode exceptionCode) {
		super(cause);
		this.exceptionCode = exceptionCode;
	}

	public MediaExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
