package com.welvera.knxng.services.installation.exception;

/**
 * Raised when an operation on the installer profile fails.
 */
public class InstallerException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallerException(String message) {
		super(message);
	}

	public InstallerException(String message, Throwable cause) {
		super(message, cause);
	}
}
