/*
 * Stand-in for the platform's data frame message (com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI):
 * an L_Data.req, .con or .ind message built from and written to bytes as the KNX standard defines
 * it, written from its callers in this program (the communicators, the event handlers and the bus
 * simulator's request processors).
 */
package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An L_Data message: control fields, source and destination addresses, and the transport and
 * application layer data (TPCI, APCI, short data, long data).
 * <p>
 * Bytes, common EMI (0x0401): message code, additional information length and bytes, control
 * field 1 (frame type, repeat, system broadcast, priority, acknowledge request, confirm), control
 * field 2 (destination address type, hop count, extended frame format), source (2 bytes),
 * destination (2 bytes), length of the data after the TPCI octet, then the TPDU. EMI1/EMI2: message
 * code, control field, source, destination, one octet with the destination address type, the hop
 * count and the length, then the TPDU.
 * <p>
 * TPDU: the first octet holds the TPCI (its upper 6 bits for data, the whole octet for the
 * control TPDUs T_Connect 0x80, T_Disconnect 0x81, T_ACK 0xC2 and T_NAK 0xC3, the last two with
 * the sequence number in bits 2 to 5) and the upper 2 bits of the 10-bit APCI; the second octet
 * holds the rest of the APCI. For the services whose APCI has only 4 bits (group value, individual
 * address, ADC, memory, device descriptor), the lower 6 bits of the second octet are the short
 * data, and {@link #getAPCI()} gives the APCI with those bits cleared, e.g. 0x080 for any
 * A_GroupValue_Write and 0x300 for any A_DeviceDescriptor_Read. The other services use all 10 bits,
 * e.g. 0x3D5 A_PropertyValue_Read or 0x381 A_Restart with master reset. Further octets are the long
 * data.
 */
public class L_Data_cEMI extends cEMI {

	/** TPCI of T_Connect. */
	public static final int TPCI_CONNECT = 0x80;
	/** TPCI of T_Disconnect. */
	public static final int TPCI_DISCONNECT = 0x81;
	/** TPCI of T_Data_Connected, to combine with the sequence number in bits 2 to 5. */
	public static final int TPCI_DATA_CONNECTED = 0x40;
	/** TPCI of T_ACK, to combine with the sequence number in bits 2 to 5. */
	public static final int TPCI_ACK = 0xC2;
	/** TPCI of T_NAK, to combine with the sequence number in bits 2 to 5. */
	public static final int TPCI_NAK = 0xC3;

	/** Default hop count (routing counter) of a new frame. */
	private static final int DEFAULT_HOP_COUNT = 6;

	private byte[] additionalInfo = new byte[0];
	private int priority = 3;
	private boolean notRepeated = true;
	private boolean broadcast = true;
	private boolean ackRequest = false;
	private boolean confirmError = false;
	private boolean groupDestination = false;
	private int hopCount = DEFAULT_HOP_COUNT;
	private int extendedFormat = 0;
	private int source;
	private int destination;
	private int tpci;
	private int apci;
	private int dataShort;
	private byte[] dataLong;

	/**
	 * A frame with no addresses, low priority, hop count 6, an individual destination and no
	 * data.
	 * 
	 * @param messageCode
	 *            the message code, e.g. 0x11 L_Data.req or 0x29 L_Data.ind
	 */
	public L_Data_cEMI(int messageCode) {
		super(messageCode);
	}

	/**
	 * Reads an L_Data message, its message code already read.
	 * 
	 * @param messageCode
	 *            the message code (in common EMI numbering)
	 * @param buffer
	 *            the bytes
	 * @param offset
	 *            where the bytes after the message code begin
	 * @param length
	 *            how many bytes follow the message code
	 * @param emiType
	 *            the format, {@link cEMI#EMI_TYPE_CEMI} or an EMI1/EMI2 type
	 * @return the frame
	 * @throws IllegalArgumentException
	 *             if the bytes are fewer than the frame's length fields say
	 */
	public static L_Data_cEMI read(int messageCode, byte[] buffer, int offset, int length, int emiType) {
		L_Data_cEMI frame = new L_Data_cEMI(messageCode);
		int end = offset + length;
		int i = offset;
		int tpduLength;

		if (emiType == EMI_TYPE_CEMI) {
			check(i + 1, end);
			int infoLength = buffer[i++] & 0xFF;
			check(i + infoLength + 7, end);
			frame.additionalInfo = new byte[infoLength];
			System.arraycopy(buffer, i, frame.additionalInfo, 0, infoLength);
			i += infoLength;
			int ctrl1 = buffer[i++] & 0xFF;
			int ctrl2 = buffer[i++] & 0xFF;
			frame.notRepeated = (ctrl1 & 0x20) != 0;
			frame.broadcast = (ctrl1 & 0x10) != 0;
			frame.priority = (ctrl1 >> 2) & 0x03;
			frame.ackRequest = (ctrl1 & 0x02) != 0;
			frame.confirmError = (ctrl1 & 0x01) != 0;
			frame.groupDestination = (ctrl2 & 0x80) != 0;
			frame.hopCount = (ctrl2 >> 4) & 0x07;
			frame.extendedFormat = ctrl2 & 0x0F;
			frame.source = ((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF);
			frame.destination = ((buffer[i + 2] & 0xFF) << 8) | (buffer[i + 3] & 0xFF);
			i += 4;
			tpduLength = (buffer[i++] & 0xFF) + 1;
		} else {
			check(i + 6, end);
			int ctrl = buffer[i++] & 0xFF;
			frame.notRepeated = (ctrl & 0x20) != 0;
			frame.priority = (ctrl >> 2) & 0x03;
			frame.confirmError = (ctrl & 0x01) != 0;
			frame.source = ((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF);
			frame.destination = ((buffer[i + 2] & 0xFF) << 8) | (buffer[i + 3] & 0xFF);
			i += 4;
			int npci = buffer[i++] & 0xFF;
			frame.groupDestination = (npci & 0x80) != 0;
			frame.hopCount = (npci >> 4) & 0x07;
			tpduLength = (npci & 0x0F) + 1;
		}

		// an L_Data.con of EMI1/EMI2 may carry only the frame header; its TPDU is optional
		int available = Math.min(tpduLength, end - i);
		if (available < tpduLength && messageCode != L_DATA_CON) {
			check(i + tpduLength, end);
		}
		if (available > 0) {
			frame.readTpdu(buffer, i, available);
		} else {
			frame.apci = -1;
		}
		return frame;
	}

	private static void check(int needed, int end) {
		if (needed > end) {
			throw new IllegalArgumentException("L_Data message too short");
		}
	}

	private void readTpdu(byte[] buffer, int offset, int length) {
		int first = buffer[offset] & 0xFF;
		if ((first & 0x80) != 0) {
			// control TPDU: T_Connect, T_Disconnect, T_ACK, T_NAK; no APCI
			tpci = first;
			apci = -1;
			return;
		}
		tpci = first & 0xFC;
		if (length < 2) {
			apci = -1;
			return;
		}
		setAPCI(((first & 0x03) << 8) | (buffer[offset + 1] & 0xFF));
		dataLong = new byte[length - 2];
		System.arraycopy(buffer, offset + 2, dataLong, 0, dataLong.length);
	}

	/**
	 * True for the APCIs of 4 bits, whose lower 6 bits carry short data.
	 */
	private static boolean hasShortData(int apci) {
		switch (apci & 0x3C0) {
		case 0x1C0: // A_ADC_Response shares its 4 bits with the system network parameter services
		case 0x2C0: // user message and function property services
		case 0x380: // A_Restart
		case 0x3C0: // escape: 10-bit APCIs
			return false;
		default:
			return true;
		}
	}

	/**
	 * @return the source individual address
	 */
	public int getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source individual address, 0 to 0xFFFF
	 */
	public void setSource(int source) {
		this.source = source & 0xFFFF;
	}

	/**
	 * @return the destination address, individual or group (see {@link #isGroupDestination()});
	 *         0 with a group destination is the broadcast address
	 */
	public int getDestination() {
		return destination;
	}

	/**
	 * @param destination
	 *            the destination address, 0 to 0xFFFF
	 */
	public void setDestination(int destination) {
		this.destination = destination & 0xFFFF;
	}

	/**
	 * @return true if the destination is a group address (or the broadcast address 0)
	 */
	public boolean isGroupDestination() {
		return groupDestination;
	}

	/**
	 * @param group
	 *            true for a group destination address, false for an individual one
	 */
	public void setGroupDestination(boolean group) {
		this.groupDestination = group;
	}

	/**
	 * @return the priority: 0 system, 1 normal, 2 urgent, 3 low
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            0 system, 1 normal, 2 urgent, 3 low
	 */
	public void setPriority(int priority) {
		this.priority = priority & 0x03;
	}

	/**
	 * @param systemBroadcast
	 *            true for a system broadcast, false for a broadcast limited to the domain (the
	 *            "system broadcast" bit of the control field)
	 */
	public void setSystemBroadcast(boolean systemBroadcast) {
		this.broadcast = !systemBroadcast;
	}

	/**
	 * @param ackRequest
	 *            true to ask for a link layer acknowledge
	 */
	public void setAckRequest(boolean ackRequest) {
		this.ackRequest = ackRequest;
	}

	/**
	 * @return for an L_Data.con, true if the data link could not send the frame
	 */
	public boolean isConfirmError() {
		return confirmError;
	}

	/**
	 * @return the TPCI: the upper 6 bits of the first TPDU octet for data (0x00 for
	 *         T_Data_Group, T_Data_Broadcast and T_Data_Individual, 0x40 plus the sequence number
	 *         in bits 2 to 5 for T_Data_Connected), the whole octet for control TPDUs
	 */
	public int getTPCI() {
		return tpci;
	}

	/**
	 * @param tpci
	 *            the TPCI, as {@link #getTPCI()} gives it
	 */
	public void setTPCI(int tpci) {
		this.tpci = tpci & 0xFF;
	}

	/**
	 * @return the APCI (see the class comment), -1 for a control TPDU
	 */
	public int getAPCI() {
		if ((tpci & 0x80) != 0) {
			return -1;
		}
		return apci;
	}

	/**
	 * Sets the 10-bit APCI. For a 4-bit APCI, bits set in the lower 6 bits are taken as the short
	 * data.
	 */
	public void setAPCI(int apci) {
		int value = apci & 0x3FF;
		if (hasShortData(value)) {
			this.apci = value & 0x3C0;
			if ((value & 0x3F) != 0) {
				this.dataShort = value & 0x3F;
			}
		} else {
			this.apci = value;
		}
	}

	/**
	 * @return the short data (6 bits) of a 4-bit APCI, e.g. the descriptor type of
	 *         A_DeviceDescriptor_Read
	 */
	public int getDataShort() {
		return dataShort;
	}

	/**
	 * @param dataShort
	 *            the short data, 6 bits
	 */
	public void setDataShort(int dataShort) {
		this.dataShort = dataShort & 0x3F;
	}

	/**
	 * @return the data after the two APCI octets (the array itself), null if none was set or
	 *         received; for a group value write or response sent in its short form, its 6-bit
	 *         value as one byte
	 */
	public byte[] getDataLong() {
		if ((dataLong == null || dataLong.length == 0) && (apci == 0x040 || apci == 0x080)) {
			return new byte[] { (byte) dataShort };
		}
		return dataLong;
	}

	/**
	 * @param dataLong
	 *            the data after the two APCI octets
	 */
	public void setDataLong(byte[] dataLong) {
		this.dataLong = dataLong;
	}

	private byte[] getTpdu() {
		if ((tpci & 0x80) != 0 || apci < 0) {
			return new byte[] { (byte) tpci };
		}
		int longLength = dataLong == null ? 0 : dataLong.length;
		byte[] tpdu = new byte[2 + longLength];
		tpdu[0] = (byte) ((tpci & 0xFC) | ((apci >> 8) & 0x03));
		tpdu[1] = (byte) ((apci & 0xFF) | (hasShortData(apci) ? dataShort & 0x3F : 0));
		if (longLength > 0) {
			System.arraycopy(dataLong, 0, tpdu, 2, longLength);
		}
		return tpdu;
	}

	@Override
	public void write(OutputStream out, int emiType) throws IOException {
		byte[] tpdu = getTpdu();
		int length = tpdu.length - 1;
		// a standard frame carries up to 15 octets after the TPCI octet, longer ones need an
		// extended frame
		boolean standard = length <= 15;

		out.write(getMessageCode(emiType));
		if (emiType == EMI_TYPE_CEMI) {
			out.write(additionalInfo.length);
			out.write(additionalInfo);
			out.write((standard ? 0x80 : 0) | (notRepeated ? 0x20 : 0) | (broadcast ? 0x10 : 0) | (priority << 2)
					| (ackRequest ? 0x02 : 0) | (confirmError ? 0x01 : 0));
			out.write((groupDestination ? 0x80 : 0) | (hopCount << 4) | (standard ? 0 : extendedFormat));
		} else {
			out.write((standard ? 0x80 : 0) | (notRepeated ? 0x20 : 0) | 0x10 | (priority << 2) | (confirmError ? 0x01 : 0));
		}
		out.write(source >> 8);
		out.write(source);
		out.write(destination >> 8);
		out.write(destination);
		if (emiType == EMI_TYPE_CEMI) {
			out.write(length);
		} else {
			out.write((groupDestination ? 0x80 : 0) | (hopCount << 4) | (length & 0x0F));
		}
		out.write(tpdu);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(96);
		sb.append(getMessageName()).append(' ');
		sb.append(KnxUtil.toString(source, 3, '.', false)).append(" -> ");
		if (groupDestination) {
			sb.append(KnxUtil.toString(destination, 3, '/', true));
		} else {
			sb.append(KnxUtil.toString(destination, 3, '.', false));
		}
		sb.append(", priority ").append(priority).append(", hop count ").append(hopCount);
		sb.append(", TPCI 0x").append(Integer.toHexString(tpci));
		if (getAPCI() >= 0) {
			sb.append(", APCI 0x").append(Integer.toHexString(apci));
			if (hasShortData(apci)) {
				sb.append(", short data ").append(dataShort);
			}
			if (dataLong != null) {
				sb.append(", data [").append(KnxUtil.toHex(dataLong)).append(']');
			}
		}
		if (messageCode == L_DATA_CON) {
			sb.append(confirmError ? ", error" : ", ok");
		}
		return sb.toString();
	}
}
