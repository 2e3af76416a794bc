package com.welvera.easy.services.localization.exception;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * The class {@link LocalizationException} is an exception raised by {@link com.welvera.easy.services.localization.LocalizationManager}.
 * 
 */
public class LocalizationException extends EntityException {

	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1441229119425476186L;

	/**
     * Constructor creates localization exception with specified detail message, cause, and exception code.
     * 
     * @param message the detail message
     * @param cause the cause, which is saved for later retrieval by the Throwable.getCause() method
     * @param exceptionCode the exception code
     */
    public LocalizationException(String message, Throwable cause, ExceptionCode exceptionCode) {
        // Every constructor requires an exception code, which is passed on to EntityException
        // unchanged.
        super(message, cause, exceptionCode);
    }

    /**
     * Constructor creates localization exception with specified detail message and exception code.
     * 
     * @param message the detail message
     * @param exceptionCode the exception code
     */
    public LocalizationException(String message, ExceptionCode exceptionCode) {
        super(message, exceptionCode);
    }

    /**
     * Constructor creates localization exception with specified detail cause and exception code.
     * 
     * @param cause the cause, which is saved for later retrieval by the Throwable.getCause() method
     * @param exceptionCode the exception code
     */
    public LocalizationException(Throwable cause, ExceptionCode exceptionCode) {
        // With only a cause, the detail message comes from EntityException's handling of the
        // cause.
        super(cause, exceptionCode);
    }
}
