package com.welvera.knxng.services.installation.exception;

/**
 * Raised when the files of an installation cannot be written or read while it is switched (opened, closed, cleared).
 */
public class InstallationSwitchException extends InstallationException {

	private static final long serialVersionUID = 1L;

	public InstallationSwitchException(String message) {
		super(message);
	}

	public InstallationSwitchException(String message, Throwable cause) {
		super(message, cause);
	}
}
