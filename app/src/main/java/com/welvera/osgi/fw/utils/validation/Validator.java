package com.welvera.osgi.fw.utils.validation;

/**
 * Checks a value of type T.
 *
 * @param <T>
 *            the validated type
 */
public interface Validator<T> {

	/**
	 * @throws ValidationException
	 *             when the target is not valid
	 */
	void validate(T target);
}
