/*
 * Stand-in for the platform's point-to-point connection-oriented application services
 * (com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService), written from its callers in this
 * program (the media service, which creates it on its data link, and the connected communicator).
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.stubs.KnxStubs;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.IOException;

/**
 * Application services sent over a transport layer connection to one device (KNX 03.03.04): the
 * connection is opened with T_Connect, each APDU goes in a T_Data_Connected with the next
 * sequence number and is acknowledged by the device with a T_ACK of that number (repeated up to 3
 * times after 3 s without one, or at once on a T_NAK), and T_Disconnect closes the connection. The
 * T_Data_Connected frames that the device sends meanwhile are acknowledged.
 */
public class P2PConnectedService {

	/** How long a T_Data_Connected waits for its T_ACK, in ms. */
	private static final long ACK_TIMEOUT = 3000;

	/** How many times a T_Data_Connected is repeated without T_ACK. */
	private static final int MAX_REPETITIONS = 3;

	private final DataLink dataLink;

	private final Log log;

	/**
	 * @param dataLink
	 *            the data link that carries the connections
	 * @param log
	 *            the log
	 */
	public P2PConnectedService(DataLink dataLink, Log log) {
		this.dataLink = dataLink;
		this.log = log;
	}

	/**
	 * Restarts a device (A_Restart, basic restart) over a connection.
	 * 
	 * @param destination
	 *            the individual address of the device
	 * @param priority
	 *            0 system, 1 normal, 2 urgent, 3 low
	 * @param waitForAck
	 *            true to wait for the device's T_ACK; a device that restarts at once may never
	 *            send it
	 * @throws IOException
	 *             if the data link cannot send, did not send the A_Restart, the device closed the
	 *             connection or did not acknowledge it
	 */
	public void A_Restart(int destination, int priority, boolean waitForAck) throws IOException, InterruptedException {
		Connection connection = new Connection(destination, priority);
		connection.open();
		try {
			connection.send(P2PService.A_Restart(destination, priority, false), waitForAck);
		} finally {
			connection.close();
		}
	}

	/**
	 * One transport layer connection to a device.
	 */
	private final class Connection implements KnxStubs.FrameListener {

		private final int destination;
		private final int priority;
		private int sendSequence = 0;
		private int receiveSequence = 0;
		private int ackedSequence = -1;
		private boolean nak;
		private boolean closedByDevice;

		Connection(int destination, int priority) {
			this.destination = destination;
			this.priority = priority;
		}

		private L_Data_cEMI control(int tpci) {
			L_Data_cEMI frame = new L_Data_cEMI(cEMI.L_DATA_REQ);
			frame.setDestination(destination);
			frame.setGroupDestination(false);
			frame.setPriority(priority);
			frame.setTPCI(tpci);
			return frame;
		}

		void open() throws IOException, InterruptedException {
			KnxStubs.addFrameListener(this);
			try {
				if (!dataLink.dataRequest(control(L_Data_cEMI.TPCI_CONNECT))) {
					log.warning("[P2PConnected] T_Connect to " + destination + " not confirmed", null);
				}
			} catch (IOException e) {
				KnxStubs.removeFrameListener(this);
				throw e;
			} catch (InterruptedException e) {
				KnxStubs.removeFrameListener(this);
				throw e;
			}
		}

		void send(L_Data_cEMI apdu, boolean waitForAck) throws IOException, InterruptedException {
			int sequence;
			synchronized (this) {
				sequence = sendSequence;
				nak = false;
			}
			apdu.setTPCI(L_Data_cEMI.TPCI_DATA_CONNECTED | (sequence << 2));

			for (int attempt = 0; attempt <= MAX_REPETITIONS; attempt++) {
				if (!dataLink.dataRequest(apdu)) {
					throw new IOException("T_Data_Connected to " + destination + " not sent: " + apdu);
				}
				if (!waitForAck) {
					synchronized (this) {
						sendSequence = (sendSequence + 1) & 0x0F;
					}
					return;
				}
				synchronized (this) {
					long end = Time.getTick() + ACK_TIMEOUT;
					long left = ACK_TIMEOUT;
					while (ackedSequence != sequence && !nak && !closedByDevice && left > 0) {
						wait(left);
						left = end - Time.getTick();
					}
					if (ackedSequence == sequence) {
						sendSequence = (sendSequence + 1) & 0x0F;
						return;
					}
					if (closedByDevice) {
						throw new IOException("connection closed by " + destination);
					}
					nak = false;
				}
				log.debug("[P2PConnected] no T_ACK from " + destination + ", attempt " + (attempt + 1), null);
			}
			throw new IOException("no T_ACK from " + destination + " for " + apdu);
		}

		void close() throws IOException, InterruptedException {
			try {
				boolean closed;
				synchronized (this) {
					closed = closedByDevice;
				}
				if (!closed && !dataLink.dataRequest(control(L_Data_cEMI.TPCI_DISCONNECT))) {
					log.warning("[P2PConnected] T_Disconnect to " + destination + " not confirmed", null);
				}
			} finally {
				KnxStubs.removeFrameListener(this);
			}
		}

		public void frameReceived(Object driver, cEMI frame) {
			if (driver != dataLink || !(frame instanceof L_Data_cEMI) || frame.getMessageCode() != cEMI.L_DATA_IND) {
				return;
			}
			L_Data_cEMI data = (L_Data_cEMI) frame;
			if (data.isGroupDestination() || data.getSource() != destination) {
				return;
			}
			int tpci = data.getTPCI();
			int sequence = (tpci >> 2) & 0x0F;
			int ackSequence = -1;

			synchronized (this) {
				if ((tpci & 0xC3) == L_Data_cEMI.TPCI_ACK) {
					ackedSequence = sequence;
					notifyAll();
				} else if ((tpci & 0xC3) == L_Data_cEMI.TPCI_NAK) {
					nak = true;
					notifyAll();
				} else if (tpci == L_Data_cEMI.TPCI_DISCONNECT) {
					closedByDevice = true;
					notifyAll();
				} else if ((tpci & 0xC0) == L_Data_cEMI.TPCI_DATA_CONNECTED) {
					// a new frame moves the receive sequence on, a repeated one is acknowledged again
					if (sequence == receiveSequence) {
						receiveSequence = (receiveSequence + 1) & 0x0F;
						ackSequence = sequence;
					} else if (sequence == ((receiveSequence - 1) & 0x0F)) {
						ackSequence = sequence;
					}
				}
			}

			if (ackSequence >= 0) {
				try {
					dataLink.dataRequest(control(L_Data_cEMI.TPCI_ACK | (ackSequence << 2)));
				} catch (IOException e) {
					log.warning("[P2PConnected] cannot acknowledge a frame of " + destination, e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
