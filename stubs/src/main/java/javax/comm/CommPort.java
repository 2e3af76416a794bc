/*
 * Stand-in for javax.comm.CommPort (the serial port API), written from its callers in this program.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communication port, from {@link CommPortIdentifier#open(String, int)}.
 */
public abstract class CommPort {

	/**
	 * Makes a read of several bytes wait until this many are there (or the receive timeout runs
	 * out).
	 */
	public abstract void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException;

	/**
	 * Makes a read return after this many ms without data: -1 for a one-byte read, what is there
	 * for a read of several bytes.
	 */
	public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * Closes the port and frees it for another owner.
	 */
	public abstract void close();
}
