package com.welvera.osgi.fw.services.usb.exception;

/**
 * Thrown when an operation on the USB mass storage peripheral fails.
 */
public class MassStoragePeripheralException extends Exception {

	private static final long serialVersionUID = 1L;

	private final MassStoragePeripheralErrorCode errorCode;

	/**
	 * @param message
	 *            the message.
	 * @param errorCode
	 *            why the operation failed.
	 */
	public MassStoragePeripheralException(final String message, final MassStoragePeripheralErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public MassStoragePeripheralErrorCode getErrorCode() {
		return errorCode;
	}
}
