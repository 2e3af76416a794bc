/*
 * Stand-in for javax.comm.UnsupportedCommOperationException (the serial port API), written from its callers in this program.
 */
package javax.comm;

/**
 * Thrown when the port does not support the operation.
 */
public class UnsupportedCommOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
