package com.welvera.knxng.services.installation.exception;

/**
 * Raised when the default installer is updated while none is set.
 */
public class InstallerNotSettedException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public InstallerNotSettedException(String message) {
		super(message);
	}
}
