package com.welvera.osgi.fw.utils.validation;

/**
 * Unchecked exception raised when a value does not pass a validation. It names the validated
 * field (or the code of the failure) and says why.
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param field
	 *            the name of the value that failed the validation
	 * @param message
	 *            why it failed
	 */
	public ValidationException(String field, String message) {
		super(field + ": " + message);
	}

	/**
	 * @param cause
	 *            what made the validation fail
	 */
	public ValidationException(String field, String message, Throwable cause) {
		super(field + ": " + message, cause);
	}
}
