package com.welvera.osgi.fw.services.inputsoutputs.exception;

/**
 * Thrown when a LED or a switch of the box cannot be read or set.
 */
public class InputOutputException extends Exception {

	private static final long serialVersionUID = 1L;

	public InputOutputException(final String message) {
		super(message);
	}
}
