package com.welvera.osgi.fw.services.topology.exception;

/**
 * Thrown when an operation on the locations tree fails.
 */
public class TopologyException extends Exception {

	private static final long serialVersionUID = 1L;

	private final TopologyExceptionCode code;

	/**
	 * @param message
	 *            the message.
	 * @param code
	 *            why the operation failed.
	 */
	public TopologyException(final String message, final TopologyExceptionCode code) {
		super(message);
		this.code = code;
	}

	/**
	 * @param message
	 *            the message.
	 * @param cause
	 *            the cause.
	 * @param code
	 *            why the operation failed.
	 */
	public TopologyException(final String message, final Throwable cause, final TopologyExceptionCode code) {
		super(message, cause);
		this.code = code;
	}

	public TopologyExceptionCode getCode() {
		return code;
	}
}
