/*
 * Stand-in for javax.comm.NoSuchPortException (the serial port API), written from its callers in this program.
 */
package javax.comm;

/**
 * Thrown when no port of that name exists.
 */
public class NoSuchPortException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchPortException(String message) {
		super(message);
	}
}
