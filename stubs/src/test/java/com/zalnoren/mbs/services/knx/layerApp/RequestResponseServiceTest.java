package com.zalnoren.mbs.services.knx.layerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.stubs.KnxStubs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Which received frame answers a request, and the wait for it.
 */
public class RequestResponseServiceTest {

	private static final int DEVICE = 0x1105;
	private static final byte[] SERIAL = { 0x00, 0x09, (byte) 0xA1, 0x00, 0x00, 0x01 };

	@Test
	public void aDeviceAnswersWithTheResponseApciAndTheRequestItRepeats() {
		RequestResponseService service = new RequestResponseService(null);
		L_Data_cEMI request = P2PService.A_PropertyValue_Read(DEVICE, 1, 0, 11, 1, 1, true);

		assertTrue(service.match(request, indication(DEVICE, false, 0x3D6, "00 0B 10 01 00 09 A1 00 00 01")));
		// from another device, for another property, or another service
		assertFalse(service.match(request, indication(0x1106, false, 0x3D6, "00 0B 10 01 00 09 A1 00 00 01")));
		assertFalse(service.match(request, indication(DEVICE, false, 0x3D6, "00 0C 10 01 00 00")));
		assertFalse(service.match(request, indication(DEVICE, false, 0x3D5, "00 0B 10 01")));
		// the confirmation of a frame is no answer
		L_Data_cEMI confirmation = indication(DEVICE, false, 0x3D6, "00 0B 10 01 00 09 A1 00 00 01");
		L_Data_cEMI con = new L_Data_cEMI(cEMI.L_DATA_CON);
		con.setSource(confirmation.getSource());
		con.setAPCI(confirmation.getAPCI());
		con.setDataLong(confirmation.getDataLong());
		assertFalse(service.match(request, con));

		// a device descriptor read is answered by its response, whatever the descriptor
		assertTrue(service.match(P2PService.A_DeviceDescriptor_Read(DEVICE, 1, 0, true), indication(DEVICE, false, 0x340, "00 12")));
		// a write that gets no response matches nothing
		assertFalse(service.match(MulticastService.A_GroupValue_Write(0x0801, 1, 1, true), indication(DEVICE, true, 0x040, "01")));
	}

	@Test
	public void broadcastsAreAnsweredFromAnyDeviceAndGroupsOnTheirAddress() {
		RequestResponseService service = new RequestResponseService(null);

		L_Data_cEMI addressRead = BroadcastService.A_IndividualAddress_Read(1, true);
		assertTrue(service.match(addressRead, indication(0x1107, false, 0x140, null)));

		// the serial number read is answered only by the device of that serial number
		L_Data_cEMI serialRead = BroadcastService.A_IndividualAddressSerialNumber_Read(1, SERIAL, true);
		assertTrue(service.match(serialRead, indication(0x1108, false, 0x3DD, "00 09 A1 00 00 01 00 00 00 00")));
		assertFalse(service.match(serialRead, indication(0x1108, false, 0x3DD, "00 09 A1 00 00 02 00 00 00 00")));

		L_Data_cEMI groupRead = MulticastService.A_GroupValue_Read(0x0801, 1, true);
		L_Data_cEMI sameGroup = indication(DEVICE, true, 0x040, "01");
		sameGroup.setDestination(0x0801);
		L_Data_cEMI otherGroup = indication(DEVICE, true, 0x040, "01");
		otherGroup.setDestination(0x0802);
		assertTrue(service.match(groupRead, sameGroup));
		assertFalse(service.match(groupRead, otherGroup));
	}

	@Test
	public void aRequestGetsTheMatchingFrameOfItsOwnDataLink() throws Exception {
		final L_Data_cEMI answer = indication(DEVICE, false, 0x340, "00 12");
		final List<cEMI> sent = new ArrayList<cEMI>();
		final DataLink[] self = new DataLink[1];
		self[0] = new FakeDataLink() {
			@Override
			public boolean dataRequest(final cEMI frame) {
				sent.add(frame);
				new Thread() {
					@Override
					public void run() {
						// the same answer through another data link, then another device, then the device
						KnxStubs.frameReceived(new Object(), answer);
						KnxStubs.frameReceived(self[0], indication(0x1106, false, 0x340, "00 12"));
						KnxStubs.frameReceived(self[0], answer);
					}
				}.start();
				return true;
			}
		};
		RequestResponseService service = new RequestResponseService(self[0]);
		L_Data_cEMI request = P2PService.A_DeviceDescriptor_Read(DEVICE, 1, 0, true);

		assertSame(answer, service.dataRequest(request));
		assertEquals(1, sent.size());
		assertSame(request, sent.get(0));
	}

	@Test
	public void aRequestWithoutAnswerOrNotSentGetsNone() throws Exception {
		RequestResponseService silent = new RequestResponseService(new FakeDataLink() {
			@Override
			public boolean dataRequest(cEMI frame) {
				return true;
			}
		});
		silent.setWaitForResponseTimeout(300);
		long start = System.currentTimeMillis();
		assertNull(silent.dataRequest(P2PService.A_DeviceDescriptor_Read(DEVICE, 1, 0, true)));
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited, waited >= 290 && waited < 3000);

		RequestResponseService refused = new RequestResponseService(new FakeDataLink() {
			@Override
			public boolean dataRequest(cEMI frame) {
				return false;
			}
		});
		start = System.currentTimeMillis();
		assertNull(refused.dataRequest(P2PService.A_DeviceDescriptor_Read(DEVICE, 1, 0, true)));
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	/** An L_Data.ind from the source, with the APCI and the data after it (hex, or null). */
	static L_Data_cEMI indication(int source, boolean group, int apci, String data) {
		L_Data_cEMI frame = new L_Data_cEMI(cEMI.L_DATA_IND);
		frame.setSource(source);
		frame.setDestination(group ? 0 : 0x15FE);
		frame.setGroupDestination(group);
		frame.setAPCI(apci);
		if (data != null) {
			String[] parts = data.split(" ");
			byte[] bytes = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				bytes[i] = (byte) Integer.parseInt(parts[i], 16);
			}
			frame.setDataLong(bytes);
		}
		return frame;
	}

	/** A data link that only answers what a test overrides. */
	abstract static class FakeDataLink implements DataLink {

		public void connect() {
		}

		public void disconnect() {
		}

		public void reset() {
		}

		public boolean isConnected() {
			return true;
		}

		public int getEMIType() {
			return cEMI.EMI_TYPE_CEMI;
		}

		public boolean isGroupCacheEnabled() {
			return false;
		}

		public L_Data_cEMI queryGroupCache(int address) {
			return null;
		}

		public String getType() {
			return "test";
		}
	}
}
