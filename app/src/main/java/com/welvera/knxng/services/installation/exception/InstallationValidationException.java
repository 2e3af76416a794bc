package com.welvera.knxng.services.installation.exception;

/**
 * Raised when an installation or an installation archive is not valid, or when no more installations can be added.
 */
public class InstallationValidationException extends InstallationException {

	private static final long serialVersionUID = 1L;

	public InstallationValidationException(String message) {
		super(message);
	}

	public InstallationValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InstallationValidationException(Throwable cause) {
		super(cause);
	}
}
