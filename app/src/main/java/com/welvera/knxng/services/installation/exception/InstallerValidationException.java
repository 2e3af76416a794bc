package com.welvera.knxng.services.installation.exception;

/**
 * Raised when an installer is not valid (it has no name).
 */
public class InstallerValidationException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public InstallerValidationException(String message) {
		super(message);
	}
}
