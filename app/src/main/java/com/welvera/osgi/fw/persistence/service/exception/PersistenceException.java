package com.welvera.osgi.fw.persistence.service.exception;

/**
 * Raised when an entity cannot be stored, read or removed, or when stored properties do not
 * describe a valid entity.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
