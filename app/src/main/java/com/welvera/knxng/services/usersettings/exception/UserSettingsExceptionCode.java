package com.welvera.knxng.services.usersettings.exception;

/**
 * Why an operation on the user settings failed.
 */
public enum UserSettingsExceptionCode {

	/** The settings could not be stored. */
	BAD_REQUEST,

	/** There are no settings to give. */
	USER_SETTINGS_NOT_FOUND
}
