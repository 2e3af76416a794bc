package com.welvera.osgi.fw.services.platform.exception;

/**
 * Thrown when the platform cannot do what is asked.
 */
public class PlatformException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlatformException(final String message) {
		super(message);
	}
}
