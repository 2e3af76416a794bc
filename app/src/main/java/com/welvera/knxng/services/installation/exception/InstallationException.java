package com.welvera.knxng.services.installation.exception;

/**
 * Raised when an operation on the installations (add, update, open, close, export, import) fails.
 */
public class InstallationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallationException(String message) {
		super(message);
	}

	public InstallationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InstallationException(Throwable cause) {
		super(cause);
	}
}
