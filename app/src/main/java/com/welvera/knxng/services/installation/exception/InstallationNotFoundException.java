package com.welvera.knxng.services.installation.exception;

/**
 * Raised when the installation of an operation is missing: a null installation or id, or an unknown installation.
 */
public class InstallationNotFoundException extends InstallationException {

	private static final long serialVersionUID = 1L;

	public InstallationNotFoundException(String message) {
		super(message);
	}
}
