/*
 * Stand-in for the serial port of the serial port API (javax.comm): the port that
 * CommPortIdentifier opens, reading and writing its device file.
 */
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads and writes the device file of the port, each through a channel of its own, so that a write
 * does not wait for a read blocked on the device. A reader thread moves what arrives into a buffer,
 * from which reads are served with the receive threshold and timeout. Line settings (speed, bits,
 * parity, flow control) are kept as given: the device keeps the ones the system set.
 */
class DeviceSerialPort extends SerialPort {

	private static final int BUFFER_SIZE = 4096;

	private final File device;

	private final byte[] buffer = new byte[BUFFER_SIZE];

	private int head;

	private int count;

	private int threshold = -1;

	private int timeout = -1;

	private FileChannel channel;

	private FileChannel output;

	private Thread reader;

	private boolean closed;

	private IOException readError;

	private InputStream in;

	private OutputStream out;

	int baudrate;
	int dataBits;
	int stopBits;
	int parity;
	int flowControl;

	DeviceSerialPort(File device) {
		this.device = device;
	}

	public synchronized void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public synchronized void setFlowControlMode(int flowcontrol) {
		this.flowControl = flowcontrol;
	}

	public synchronized void enableReceiveThreshold(int threshold) {
		this.threshold = threshold;
	}

	public synchronized void enableReceiveTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Opens the device on first use. */
	private synchronized void openDevice() throws IOException {
		if (closed) {
			throw new IOException("Port " + device + " is closed");
		}
		if (channel != null) {
			return;
		}
		channel = new FileInputStream(device).getChannel();
		output = new FileOutputStream(device).getChannel();
		reader = new Thread("Serial port reader " + device) {
			public void run() {
				readLoop();
			}
		};
		reader.setDaemon(true);
		reader.start();
		in = new PortInputStream();
		out = new PortOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		openDevice();
		return in;
	}

	public OutputStream getOutputStream() throws IOException {
		openDevice();
		return out;
	}

	public void close() {
		FileChannel toClose;
		FileChannel outputToClose;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			// What was received and not read is dropped: a closed port reads nothing.
			count = 0;
			toClose = channel;
			outputToClose = output;
			notifyAll();
		}
		if (toClose != null) {
			try {
				// Closing the channel also wakes the reader thread blocked in a read.
				toClose.close();
				outputToClose.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
		CommPortIdentifier.release(device);
	}

	private void readLoop() {
		ByteBuffer chunk = ByteBuffer.allocate(256);
		try {
			while (true) {
				chunk.clear();
				int n = channel.read(chunk);
				synchronized (this) {
					if (n < 0 || closed) {
						closed = true;
						notifyAll();
						return;
					}
					for (int i = 0; i < n; i++) {
						while (count == BUFFER_SIZE && !closed) {
							wait();
						}
						if (closed) {
							return;
						}
						buffer[(head + count) % BUFFER_SIZE] = chunk.get(i);
						count++;
					}
					notifyAll();
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				if (!closed) {
					readError = e;
				}
				notifyAll();
			}
		} catch (InterruptedException e) {
			// stop reading
		}
	}

	/**
	 * Waits until {@code wanted} bytes are there, the timeout ran out or the port closed.
	 * 
	 * @return the bytes copied, -1 if none
	 */
	private synchronized int take(byte[] b, int off, int len, int wanted) throws IOException {
		long end = timeout >= 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		while (count < wanted && !closed && readError == null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(timeout >= 0 ? left : 0L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (count == 0) {
			if (readError != null) {
				IOException e = readError;
				readError = null;
				throw e;
			}
			return -1;
		}
		int n = Math.min(len, count);
		for (int i = 0; i < n; i++) {
			b[off + i] = buffer[head];
			head = (head + 1) % BUFFER_SIZE;
		}
		count -= n;
		notifyAll();
		return n;
	}

	private final class PortInputStream extends InputStream {

		public int read() throws IOException {
			byte[] one = new byte[1];
			return take(one, 0, 1, 1) < 0 ? -1 : one[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			int wanted;
			synchronized (DeviceSerialPort.this) {
				wanted = threshold > 0 ? Math.min(threshold, len) : 1;
			}
			return take(b, off, len, wanted);
		}

		public int available() {
			synchronized (DeviceSerialPort.this) {
				return count;
			}
		}

		public void close() {
			// the port closes the streams
		}
	}

	private final class PortOutputStream extends OutputStream {

		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			FileChannel target;
			synchronized (DeviceSerialPort.this) {
				if (closed) {
					throw new IOException("Port " + device + " is closed");
				}
				target = output;
			}
			ByteBuffer data = ByteBuffer.wrap(b, off, len);
			while (data.hasRemaining()) {
				target.write(data);
			}
		}

		public void close() {
			// the port closes the streams
		}
	}
}
