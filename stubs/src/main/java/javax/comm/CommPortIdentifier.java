/*
 * Stand-in for javax.comm.CommPortIdentifier (the serial port API), written from its callers in
 * this program.
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Names a serial port of the machine: a device file, given by its path ("/dev/ttyS0") or by its
 * name under /dev ("ttyS0"). A port is owned by one opener at a time, within this JVM.
 */
public class CommPortIdentifier {

	private static final File DEVICES = new File("/dev");

	/** device path -> owner name, for the ports open in this JVM */
	private static final Map OWNERS = new HashMap();

	private final File device;

	private CommPortIdentifier(File device) {
		this.device = device;
	}

	/**
	 * @throws NoSuchPortException
	 *             when no device of that name exists
	 */
	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		if (portName == null || portName.trim().length() == 0) {
			throw new NoSuchPortException("No port name");
		}
		File device = portName.indexOf('/') >= 0 ? new File(portName) : new File(DEVICES, portName);
		if (!device.exists() || device.isDirectory()) {
			throw new NoSuchPortException("No such port: " + portName);
		}
		try {
			device = device.getCanonicalFile();
		} catch (IOException e) {
			throw new NoSuchPortException("No such port: " + portName + " (" + e.getMessage() + ")");
		}
		return new CommPortIdentifier(device);
	}

	/**
	 * Opens the port for this owner, waiting up to {@code timeout} ms for another owner to close
	 * it. The device itself is opened by the first read or write stream asked for.
	 * 
	 * @throws PortInUseException
	 *             when another owner still holds the port after the timeout
	 */
	public CommPort open(String appName, int timeout) throws PortInUseException {
		String key = device.getPath();
		long end = System.currentTimeMillis() + Math.max(0, timeout);
		synchronized (OWNERS) {
			while (OWNERS.containsKey(key)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new PortInUseException("Port " + key + " is owned by " + OWNERS.get(key));
				}
				try {
					OWNERS.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new PortInUseException("Interrupted while waiting for port " + key);
				}
			}
			OWNERS.put(key, appName);
		}
		return new DeviceSerialPort(device);
	}

	/** Frees a port for the next owner. */
	static void release(File device) {
		synchronized (OWNERS) {
			OWNERS.remove(device.getPath());
			OWNERS.notifyAll();
		}
	}
}
