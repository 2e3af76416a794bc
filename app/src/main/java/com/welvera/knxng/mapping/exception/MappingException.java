package com.welvera.knxng.mapping.exception;

/**
 * Raised when a parsed installation cannot be mapped into the entities of the program.
 */
public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
