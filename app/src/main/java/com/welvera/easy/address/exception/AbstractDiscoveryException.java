/*
 * Checked base type for discovery failures. Each subclass must supply getExceptionCode, so a
 * caller catching this type can read a code whichever subclass was thrown. The constructors just
 * pass through to Exception.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public abstract class AbstractDiscoveryException extends Exception {

	private static final long serialVersionUID = 3499014215152295318L;

	public AbstractDiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}

	public AbstractDiscoveryException(String message) {
		super(message);
	}

	public AbstractDiscoveryException(Throwable cause) {
		super(cause);
	}

	public AbstractDiscoveryException() {
	}

	public abstract ExceptionCode getExceptionCode();
}
