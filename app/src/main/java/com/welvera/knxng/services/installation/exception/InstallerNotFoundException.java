package com.welvera.knxng.services.installation.exception;

/**
 * Raised when the installer of an operation is missing.
 */
public class InstallerNotFoundException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public InstallerNotFoundException(String message) {
		super(message);
	}
}
