package com.welvera.osgi.fw.utils.configtree;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * Raised by a {@link Configuration} when an entity cannot be written to or removed from the
 * configuration tree.
 */
public class ConfigurationException extends EntityException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable cause, ExceptionCode exceptionCode) {
		super(message, cause, exceptionCode);
	}

	public ConfigurationException(String message, ExceptionCode exceptionCode) {
		super(message, exceptionCode);
	}
}
