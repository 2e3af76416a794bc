package com.welvera.knxng.importing.services.exception;

/**
 * Import exception
 */
public class ImportException extends Exception {
	private static final long serialVersionUID = 3654172989904892785L;

	/**
	 * @param e exception
	 */
	public ImportException(Exception e) {
		// The message becomes e.toString().
		super(e);
	}

	/**
	 * @param string message
	 */
	public ImportException(String string) {
		super(string);
	}

	/**
	 * @param string message
	 * @param e exception whose cause becomes the cause of this exception
	 */
	public ImportException(String string, Exception e) {
		// Chains the cause of e, not e itself; a null e throws NullPointerException.
		super(string, e.getCause());
	}
}
