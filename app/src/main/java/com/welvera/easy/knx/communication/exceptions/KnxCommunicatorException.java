/*
 * Exception for the communicator layer that pairs its message, and optionally a chained cause,
 * with a KnxCommunicationExceptionCode that callers read through getExceptionCode.
 */
package com.welvera.easy.knx.communication.exceptions;

import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

public class KnxCommunicatorException extends AbstractKnxException {
	private static final long serialVersionUID = 5582222027178755656L;
	/**
	 * Assigned once by either constructor; a null code passed in stays null.
	 */
	private final KnxCommunicationExceptionCode exceptionCode;

	public KnxCommunicationExceptionCode getExceptionCode() {
		return exceptionCode;
	}

	public KnxCommunicatorException(String message, Throwable cause,
			KnxCommunicationExceptionCode exceptionCode) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public KnxCommunicatorException(String message,
			KnxCommunicationExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}
}
