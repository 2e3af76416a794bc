package com.welvera.osgi.fw.utils.validation;

import java.util.Collection;
import java.util.Map;

/**
 * Checks of arguments that throw a {@link ValidationException} naming the argument.
 */
public final class Preconditions {

	private static final Preconditions INSTANCE = new Preconditions();

	private Preconditions() {
	}

	/**
	 * @return the shared instance
	 */
	public static Preconditions getInstance() {
		return INSTANCE;
	}

	/**
	 * @throws ValidationException
	 *             when the value is null
	 */
	public void checkNotNull(String name, Object value) {
		if (value == null) {
			throw new ValidationException(name, name + " must not be null");
		}
	}

	/**
	 * @throws ValidationException
	 *             when the value is null, or an empty collection, map, array or string
	 */
	public void checkNotEmpty(String name, Object value) {
		checkNotNull(name, value);
		boolean empty = false;
		if (value instanceof Collection) {
			empty = ((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			empty = ((Map<?, ?>) value).isEmpty();
		} else if (value instanceof CharSequence) {
			empty = ((CharSequence) value).length() == 0;
		} else if (value.getClass().isArray()) {
			empty = java.lang.reflect.Array.getLength(value) == 0;
		}
		if (empty) {
			throw new ValidationException(name, name + " must not be empty");
		}
	}
}
