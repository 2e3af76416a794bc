package com.welvera.osgi.fw.parsing.txh.services.exception;

/**
 * Thrown when a .txh installation file cannot be read or parsed.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(final String message) {
		super(message);
	}

	public ParsingException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
