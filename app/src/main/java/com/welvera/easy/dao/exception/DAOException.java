package com.welvera.easy.dao.exception;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * Failure raised by a DAO, always with an ExceptionCode (a ConfigurationExceptionCode for
 * persistence failures); every constructor only hands its arguments to EntityException.
 */
public class DAOException extends EntityException {

	private static final long serialVersionUID = -2817634913457071224L;

	public DAOException(String message, ExceptionCode code) {
		super(message, code);
	}

	public DAOException(Throwable cause, ExceptionCode code) {
		super(cause, code);
	}

	public DAOException(String message, Throwable cause, ExceptionCode code) {
		super(message, cause, code);
	}
}
