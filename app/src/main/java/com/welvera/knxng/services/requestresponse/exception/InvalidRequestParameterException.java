/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.welvera.knxng.services.requestresponse.exception;

public class InvalidRequestParameterException extends RuntimeException {

	private static final long serialVersionUID = 2141592752449606461L;

	public InvalidRequestParameterException(String message) {
		super(message);
	}
}
