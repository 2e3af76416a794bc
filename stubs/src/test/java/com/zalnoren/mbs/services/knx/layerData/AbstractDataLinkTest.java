package com.zalnoren.mbs.services.knx.layerData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.knx.TestLogs;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The interface-independent part of a data link: a request waits for its confirmation, and what
 * the interface receives is read and the group values kept.
 */
public class AbstractDataLinkTest {

	/** A driver whose interface confirms each L_Data.req as told. */
	private static final class Link extends AbstractDataLink {

		/** 0 no confirmation, 1 positive, 2 negative, 3 one of another frame */
		int confirmation;

		Link() {
			super(new Hashtable<String, Object>(), TestLogs.log());
		}

		@Override
		protected void dataWrite(cEMI frame) throws IOException {
			if (confirmation == 0) {
				return;
			}
			L_Data_cEMI request = (L_Data_cEMI) frame;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			request.write(out, cEMI.EMI_TYPE_CEMI);
			byte[] con = out.toByteArray();
			con[0] = (byte) cEMI.L_DATA_CON;
			if (confirmation == 2) {
				con[2] |= 0x01;
			} else if (confirmation == 3) {
				con[7]++;
			}
			dataReceived(con, 0, con.length);
		}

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
	}

	@Test
	public void aRequestIsSentWhenItsOwnConfirmationSaysSo() throws Exception {
		Link link = new Link();
		L_Data_cEMI request = P2PService.A_DeviceDescriptor_Read(0x1105, 1, 0, true);

		link.confirmation = 1;
		assertTrue(link.dataRequest(request));
		link.confirmation = 2;
		assertFalse(link.dataRequest(request));

		// the confirmation of another frame does not do; the request gives up after 3 s
		link.confirmation = 3;
		long start = System.currentTimeMillis();
		assertFalse(link.dataRequest(request));
		assertTrue(System.currentTimeMillis() - start >= 2900);
	}

	@Test
	public void receivedGroupValuesAreKeptPerGroupAddress() {
		Link link = new Link();
		byte[] write = bytes("29 00 BC E0 11 05 08 01 02 00 80 2A");
		byte[] response = bytes("29 00 BC E0 11 06 08 02 01 00 41");
		byte[] individual = bytes("29 00 BC 60 11 05 08 03 03 03 40 00 12");
		link.dataReceived(write, 0, write.length);
		link.dataReceived(response, 0, response.length);
		link.dataReceived(individual, 0, individual.length);
		// a message that cannot be read is dropped
		link.dataReceived(new byte[] { 0x29, 0x00, (byte) 0xBC }, 0, 3);

		assertArrayEquals(new byte[] { 0x2A }, link.queryGroupCache(0x0801).getDataLong());
		assertEquals(0x1106, link.queryGroupCache(0x0802).getSource());
		assertNull(link.queryGroupCache(0x0803));

		// a later value of the group replaces the earlier
		byte[] again = bytes("29 00 BC E0 11 05 08 01 02 00 80 2B");
		link.dataReceived(again, 0, again.length);
		assertArrayEquals(new byte[] { 0x2B }, link.queryGroupCache(0x0801).getDataLong());
	}

	private static byte[] bytes(String hex) {
		String[] parts = hex.split(" ");
		byte[] result = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return result;
	}
}
