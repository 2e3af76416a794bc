/*
 * Checked exception outside the AbstractDiscoveryException family, so it carries no ExceptionCode;
 * both constructors take a message.
 */
package com.welvera.easy.address.exception;

public class MasterResetException extends Exception {

	private static final long serialVersionUID = 3096008307580709029L;

	public MasterResetException(String message, Throwable cause) {
		super(message, cause);
	}

	public MasterResetException(String message) {
		super(message);
	}
}
