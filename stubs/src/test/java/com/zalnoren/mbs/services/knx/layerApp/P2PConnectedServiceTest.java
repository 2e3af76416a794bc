package com.zalnoren.mbs.services.knx.layerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.knx.TestLogs;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.stubs.KnxStubs;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The transport connection that carries A_Restart: connect, numbered data acknowledged by the
 * device, repetition, disconnect.
 */
public class P2PConnectedServiceTest {

	private static final int DEVICE = 0x1105;

	/** What the simulated device answers to a T_Data_Connected. */
	private enum Answer {
		ACK, ACK_AFTER_OWN_DATA, NAK, DISCONNECT
	}

	/** A data link with one device behind it that answers each T_Data_Connected. */
	private static final class Device extends RequestResponseServiceTest.FakeDataLink {

		final List<L_Data_cEMI> sent = new CopyOnWriteArrayList<L_Data_cEMI>();
		private final Answer answer;

		Device(Answer answer) {
			this.answer = answer;
		}

		@Override
		public boolean dataRequest(cEMI frame) {
			L_Data_cEMI data = (L_Data_cEMI) frame;
			sent.add(data);
			if ((data.getTPCI() & 0xC0) == L_Data_cEMI.TPCI_DATA_CONNECTED) {
				int sequence = (data.getTPCI() >> 2) & 0x0F;
				switch (answer) {
				case ACK_AFTER_OWN_DATA:
					// the device sends its own numbered frame, twice, before it acknowledges
					L_Data_cEMI own = control(L_Data_cEMI.TPCI_DATA_CONNECTED);
					own.setAPCI(0x340);
					KnxStubs.frameReceived(this, own);
					KnxStubs.frameReceived(this, own);
					KnxStubs.frameReceived(this, control(L_Data_cEMI.TPCI_ACK | (sequence << 2)));
					break;
				case ACK:
					KnxStubs.frameReceived(this, control(L_Data_cEMI.TPCI_ACK | (sequence << 2)));
					break;
				case NAK:
					KnxStubs.frameReceived(this, control(L_Data_cEMI.TPCI_NAK | (sequence << 2)));
					break;
				default:
					KnxStubs.frameReceived(this, control(L_Data_cEMI.TPCI_DISCONNECT));
					break;
				}
			}
			return true;
		}

		private static L_Data_cEMI control(int tpci) {
			L_Data_cEMI frame = new L_Data_cEMI(cEMI.L_DATA_IND);
			frame.setSource(DEVICE);
			frame.setDestination(0x15FE);
			frame.setTPCI(tpci);
			return frame;
		}

		int count(int tpci) {
			int count = 0;
			for (L_Data_cEMI frame : sent) {
				if (frame.getTPCI() == tpci) {
					count++;
				}
			}
			return count;
		}
	}

	@Test
	public void restartGoesInTheFirstNumberedFrameOfAConnection() throws Exception {
		Device device = new Device(Answer.ACK_AFTER_OWN_DATA);
		P2PConnectedService service = new P2PConnectedService(device, TestLogs.log());

		service.A_Restart(DEVICE, 0, true);
		service.A_Restart(DEVICE, 0, true);

		// per connection: T_Connect, T_Data_Connected 0 with A_Restart, T_ACK 0 of the device's
		// frame (its repetition acknowledged again), T_Disconnect
		assertEquals(10, device.sent.size());
		int[] expected = { L_Data_cEMI.TPCI_CONNECT, L_Data_cEMI.TPCI_DATA_CONNECTED, L_Data_cEMI.TPCI_ACK, L_Data_cEMI.TPCI_ACK,
				L_Data_cEMI.TPCI_DISCONNECT };
		for (int i = 0; i < device.sent.size(); i++) {
			L_Data_cEMI frame = device.sent.get(i);
			assertEquals("frame " + i + ": " + frame, expected[i % 5], frame.getTPCI());
			assertEquals(DEVICE, frame.getDestination());
			assertTrue(!frame.isGroupDestination());
		}
		assertEquals(0x380, device.sent.get(1).getAPCI());
	}

	@Test
	public void aRefusedFrameIsRepeatedThreeTimesThenTheConnectionClosed() throws Exception {
		Device device = new Device(Answer.NAK);
		try {
			new P2PConnectedService(device, TestLogs.log()).A_Restart(DEVICE, 0, true);
			fail("the restart went through a device that refuses it");
		} catch (IOException e) {
			// expected
		}
		assertEquals(4, device.count(L_Data_cEMI.TPCI_DATA_CONNECTED));
		assertEquals(1, device.count(L_Data_cEMI.TPCI_DISCONNECT));
	}

	@Test
	public void aConnectionClosedByTheDeviceFailsAndIsNotClosedAgain() throws Exception {
		Device device = new Device(Answer.DISCONNECT);
		try {
			new P2PConnectedService(device, TestLogs.log()).A_Restart(DEVICE, 0, true);
			fail("the restart went through a closed connection");
		} catch (IOException e) {
			// expected
		}
		assertEquals(1, device.count(L_Data_cEMI.TPCI_DATA_CONNECTED));
		assertEquals(0, device.count(L_Data_cEMI.TPCI_DISCONNECT));
	}
}
