package com.welvera.knxng.services.usersettings.exception;

/**
 * Raised when the user settings or the rocker settings cannot be read or stored.
 */
public class UserSettingsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final UserSettingsExceptionCode code;

	public UserSettingsException(String message, UserSettingsExceptionCode code) {
		super(message);
		this.code = code;
	}

	public UserSettingsException(String message, Throwable cause, UserSettingsExceptionCode code) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * @return why the operation failed
	 */
	public UserSettingsExceptionCode getCode() {
		return code;
	}
}
