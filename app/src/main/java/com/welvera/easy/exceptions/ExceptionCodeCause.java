package com.welvera.easy.exceptions;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * An exception code that can carry the code of the failure that caused it, e.g. the media error
 * behind a link that could not be written.
 */
public interface ExceptionCodeCause {

	/**
	 * @param e
	 *            the code of the cause
	 */
	void setCauseExceptionCode(ExceptionCode e);

	/**
	 * @return the code of the cause, null when none was set
	 */
	ExceptionCode getCauseExceptionCode();
}
