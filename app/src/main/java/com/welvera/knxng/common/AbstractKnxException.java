package com.welvera.knxng.common;

/**
 * Base of the checked exceptions of the KNX layer (communicator, coupler, media). Each subclass
 * carries the KnxCommunicationExceptionCode that tells the caller what failed.
 */
public abstract class AbstractKnxException extends Exception {

	private static final long serialVersionUID = -3198241787346013518L;

	public AbstractKnxException(String message, Throwable cause) {
		super(message, cause);
	}

	public AbstractKnxException(String message) {
		super(message);
	}

	/**
	 * @return the code of the failure, may be null
	 */
	public abstract KnxCommunicationExceptionCode getExceptionCode();
}
