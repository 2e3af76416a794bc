package com.welvera.knxng.services.installation.exception;

/**
 * Raised when an installation is added with the id of an installation that already exists.
 */
public class InstallationExistException extends InstallationException {

	private static final long serialVersionUID = 1L;

	public InstallationExistException(String message) {
		super(message);
	}
}
