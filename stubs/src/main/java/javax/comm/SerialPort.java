/*
 * Stand-in for javax.comm.SerialPort (the serial port API), written from its callers in this
 * program.
 */
package javax.comm;

/**
 * An open serial port.
 */
public abstract class SerialPort extends CommPort {

	public static final int DATABITS_8 = 8;

	public static final int STOPBITS_1 = 1;

	public static final int PARITY_EVEN = 2;

	public static final int FLOWCONTROL_NONE = 0;

	public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException;

	public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;
}
