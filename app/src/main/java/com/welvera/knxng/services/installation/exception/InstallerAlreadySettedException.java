package com.welvera.knxng.services.installation.exception;

/**
 * Raised when a default installer is added while one is already set.
 */
public class InstallerAlreadySettedException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public InstallerAlreadySettedException(String message) {
		super(message);
	}
}
