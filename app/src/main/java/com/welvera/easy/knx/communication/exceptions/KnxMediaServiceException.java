/*
 * Media service failure with the same shape as the other KNX exceptions here: a message, an
 * optional chained cause and a KnxCommunicationExceptionCode.
 */
package com.welvera.easy.knx.communication.exceptions;

import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

public class KnxMediaServiceException extends AbstractKnxException {
	private static final long serialVersionUID = 8006033703396515900L;
	/**
	 * Fixed at construction; getExceptionCode returns exactly the value given, including null.
	 */
	private final KnxCommunicationExceptionCode exceptionCode;

	public KnxMediaServiceException(String message, Throwable cause,
			KnxCommunicationExceptionCode exceptionCode) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public KnxMediaServiceException(String message,
			KnxCommunicationExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public KnxCommunicationExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
