package com.welvera.osgi.fw.utils.exception;

/**
 * Checked exception of the services that handle entities, carrying an {@link ExceptionCode}.
 */
public class EntityException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ExceptionCode exceptionCode;

	public EntityException(String message, Throwable cause, ExceptionCode exceptionCode) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public EntityException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public EntityException(Throwable cause, ExceptionCode exceptionCode) {
		super(cause);
		this.exceptionCode = exceptionCode;
	}

	/**
	 * @return the code of the failure
	 */
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
