package com.welvera.osgi.fw.services.power.exception;

/**
 * Thrown by a power handler that could not do its work.
 */
public class PowerHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public PowerHandlerException(final String message) {
		super(message);
	}

	public PowerHandlerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
