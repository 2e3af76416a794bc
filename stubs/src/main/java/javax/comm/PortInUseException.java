/*
 * Stand-in for javax.comm.PortInUseException (the serial port API), written from its callers in this program.
 */
package javax.comm;

/**
 * Thrown when the port is open already.
 */
public class PortInUseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PortInUseException(String message) {
		super(message);
	}
}
