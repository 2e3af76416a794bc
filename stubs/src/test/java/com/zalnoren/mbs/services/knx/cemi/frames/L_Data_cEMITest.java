package com.zalnoren.mbs.services.knx.cemi.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * L_Data frames written to and read from bytes as the KNX common EMI and EMI1/EMI2 define them.
 */
public class L_Data_cEMITest {

	@Test
	public void groupValueWriteIsWrittenAsTheStandardFrame() throws IOException {
		L_Data_cEMI shortWrite = MulticastService.A_GroupValue_Write(0x0801, 3, 1, false);
		shortWrite.setSource(0x1101);
		// 1.1.1 -> 1/0/1, low priority, not repeated, hop count 6, A_GroupValue_Write 1
		assertArrayEquals(bytes("11 00 BC E0 11 01 08 01 01 00 81"), write(shortWrite, cEMI.EMI_TYPE_CEMI));
		assertArrayEquals(bytes("11 BC 11 01 08 01 E1 00 81"), write(shortWrite, cEMI.EMI_TYPE_EMI2));

		L_Data_cEMI longWrite = MulticastService.A_GroupValue_Write(0x0801, 1, new byte[] { 0x0C, 0x1A }, false);
		longWrite.setSource(0x1101);
		assertArrayEquals(bytes("11 00 B4 E0 11 01 08 01 03 00 80 0C 1A"), write(longWrite, cEMI.EMI_TYPE_CEMI));
	}

	@Test
	public void indicationIsReadPastItsAdditionalInfoAndWrittenBackTheSame() throws IOException {
		// A_PropertyValue_Response of 1.1.5 to 1.5.254: object 0, property 11, 1 element from 1,
		// the serial number 0009A1000001
		byte[] message = bytes("29 02 AA BB BC 60 11 05 15 FE 0B 03 D6 00 0B 10 01 00 09 A1 00 00 01");
		L_Data_cEMI frame = (L_Data_cEMI) cEMI.read(message, 0, message.length, cEMI.EMI_TYPE_CEMI);

		assertEquals(cEMI.L_DATA_IND, frame.getMessageCode());
		assertEquals(0x1105, frame.getSource());
		assertEquals(0x15FE, frame.getDestination());
		assertFalse(frame.isGroupDestination());
		assertEquals(3, frame.getPriority());
		assertEquals(0x00, frame.getTPCI());
		assertEquals(0x3D6, frame.getAPCI());
		assertArrayEquals(bytes("00 0B 10 01 00 09 A1 00 00 01"), frame.getDataLong());
		assertArrayEquals(message, write(frame, cEMI.EMI_TYPE_CEMI));
	}

	@Test
	public void dataOfMoreThanFifteenOctetsGoesInAnExtendedFrame() throws IOException {
		byte[] value = new byte[14];
		value[13] = 0x7F;
		L_Data_cEMI write = P2PService.A_PropertyValue_Write(0x1105, 3, 1, 0x35, 1, 1, value, false);
		byte[] message = write(write, cEMI.EMI_TYPE_CEMI);
		// control field 1 without the standard frame bit; 19 octets after the TPCI octet
		assertEquals(0, message[2] & 0x80);
		assertEquals(19, message[8]);

		L_Data_cEMI read = (L_Data_cEMI) cEMI.read(message, 0, message.length, cEMI.EMI_TYPE_CEMI);
		assertEquals(0x3D7, read.getAPCI());
		assertEquals(18, read.getDataLong().length);
		assertEquals(0x7F, read.getDataLong()[17]);
	}

	@Test
	public void shortDataStaysApartFromTheFourBitApcis() throws IOException {
		L_Data_cEMI read = P2PService.A_DeviceDescriptor_Read(0x1105, 3, 2, false);
		assertEquals(0x300, read.getAPCI());
		assertArrayEquals(bytes("11 00 BC 60 00 00 11 05 01 03 02"), write(read, cEMI.EMI_TYPE_CEMI));

		// A_DeviceDescriptor_Response, descriptor type 0, mask version 0012
		L_Data_cEMI response = readCemi("29 00 BC 60 11 05 15 FE 03 03 40 00 12");
		assertEquals(0x340, response.getAPCI());
		assertEquals(0, response.getDataShort());
		assertArrayEquals(bytes("00 12"), response.getDataLong());

		// a group value response in its short form gives its value as the data
		L_Data_cEMI groupResponse = readCemi("29 00 BC E0 11 05 08 01 01 00 41");
		assertTrue(groupResponse.isGroupDestination());
		assertEquals(0x040, groupResponse.getAPCI());
		assertArrayEquals(new byte[] { 1 }, groupResponse.getDataLong());

		// the APCIs of 10 bits keep their low bits: A_Restart with master reset
		L_Data_cEMI masterReset = readCemi("29 00 B0 60 15 FE 11 05 03 03 81 01 00");
		assertEquals(0x381, masterReset.getAPCI());
		assertArrayEquals(bytes("01 00"), masterReset.getDataLong());
	}

	@Test
	public void transportControlFramesCarryNoApci() throws IOException {
		L_Data_cEMI ack = new L_Data_cEMI(cEMI.L_DATA_REQ);
		ack.setDestination(0x1105);
		ack.setPriority(0);
		ack.setTPCI(L_Data_cEMI.TPCI_ACK | (5 << 2));
		assertArrayEquals(bytes("11 00 B0 60 00 00 11 05 00 D6"), write(ack, cEMI.EMI_TYPE_CEMI));

		L_Data_cEMI disconnect = readCemi("29 00 B0 60 11 05 15 FE 00 81");
		assertEquals(L_Data_cEMI.TPCI_DISCONNECT, disconnect.getTPCI());
		assertEquals(-1, disconnect.getAPCI());

		// T_Data_Connected with sequence number 3 keeps its sequence in the TPCI
		L_Data_cEMI connected = readCemi("29 00 B0 60 11 05 15 FE 01 4F 40");
		assertEquals(L_Data_cEMI.TPCI_DATA_CONNECTED | (3 << 2), connected.getTPCI());
		assertEquals(0x340, connected.getAPCI());
	}

	@Test
	public void emiOneAndTwoMessagesAreReadWithTheirOwnCodesAndLengths() {
		// EMI1 L_Data.con (0x4E) that repeats only the frame header, with the error bit set
		byte[] con = bytes("4E B1 00 00 11 05 60");
		L_Data_cEMI confirmation = (L_Data_cEMI) cEMI.read(con, 0, con.length, cEMI.EMI_TYPE_EMI1);
		assertEquals(cEMI.L_DATA_CON, confirmation.getMessageCode());
		assertTrue(confirmation.isConfirmError());
		assertEquals(0x1105, confirmation.getDestination());
		assertEquals(-1, confirmation.getAPCI());

		// EMI2 L_Data.ind of a group value write
		byte[] ind = bytes("29 BC 11 05 08 01 E2 00 80 2A");
		L_Data_cEMI indication = (L_Data_cEMI) cEMI.read(ind, 0, ind.length, cEMI.EMI_TYPE_EMI2);
		assertTrue(indication.isGroupDestination());
		assertEquals(0x0801, indication.getDestination());
		assertEquals(0x080, indication.getAPCI());
		assertArrayEquals(new byte[] { 0x2A }, indication.getDataLong());

		// an indication shorter than its length field says is refused
		byte[] cut = bytes("29 00 BC 60 11 05 15 FE 03 03 40 00");
		try {
			cEMI.read(cut, 0, cut.length, cEMI.EMI_TYPE_CEMI);
			fail("a cut message was read");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	private static L_Data_cEMI readCemi(String hex) {
		byte[] message = bytes(hex);
		return (L_Data_cEMI) cEMI.read(message, 0, message.length, cEMI.EMI_TYPE_CEMI);
	}

	private static byte[] write(cEMI frame, int emiType) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.write(out, emiType);
		return out.toByteArray();
	}

	static byte[] bytes(String hex) {
		String[] parts = hex.trim().split(" ");
		byte[] result = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return result;
	}
}
