/*
 * Stand-in for the platform's cEMI message (com.zalnoren.mbs.services.knx.cemi.cEMI): the common
 * base of the frames that the KNX stack exchanges with a data link, written from its callers in
 * this program.
 */
package com.zalnoren.mbs.services.knx.cemi;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A KNX message as a data link sends or receives it, identified by its message code (KNX common
 * EMI, 03.06.03): L_Data.req 0x11, L_Data.con 0x2E, L_Data.ind 0x29, L_Raw.req 0x10, L_Raw.ind
 * 0x2D, L_Raw.con 0x2F.
 * <p>
 * A message is written in one of the external message interface formats that a data link speaks,
 * given by its EMI type: {@link #EMI_TYPE_CEMI} (0x0401, common EMI), {@link #EMI_TYPE_EMI2}
 * (0x0201) or {@link #EMI_TYPE_EMI1} (0x0101).
 */
public abstract class cEMI {

	/** EMI type of the EMI1 format. */
	public static final int EMI_TYPE_EMI1 = 0x0101;
	/** EMI type of the EMI2 format. */
	public static final int EMI_TYPE_EMI2 = 0x0201;
	/** EMI type of the common EMI format. */
	public static final int EMI_TYPE_CEMI = 0x0401;

	/** Message code L_Raw.req. */
	public static final int L_RAW_REQ = 0x10;
	/** Message code L_Data.req. */
	public static final int L_DATA_REQ = 0x11;
	/** Message code L_Data.ind. */
	public static final int L_DATA_IND = 0x29;
	/** Message code L_Busmon.ind. */
	public static final int L_BUSMON_IND = 0x2B;
	/** Message code L_Raw.ind. */
	public static final int L_RAW_IND = 0x2D;
	/** Message code L_Data.con. */
	public static final int L_DATA_CON = 0x2E;
	/** Message code L_Raw.con. */
	public static final int L_RAW_CON = 0x2F;

	/** L_Data.con in EMI1. */
	private static final int EMI1_L_DATA_CON = 0x4E;
	/** L_Data.ind in EMI1. */
	private static final int EMI1_L_DATA_IND = 0x49;

	/** The message code. */
	protected int messageCode;

	protected cEMI(int messageCode) {
		this.messageCode = messageCode & 0xFF;
	}

	/**
	 * @return the message code, e.g. 0x29 for L_Data.ind
	 */
	public int getMessageCode() {
		return messageCode;
	}

	/**
	 * Writes this message in the format of the given EMI type.
	 * 
	 * @param out
	 *            where the bytes go
	 * @param emiType
	 *            {@link #EMI_TYPE_CEMI}, {@link #EMI_TYPE_EMI2} or {@link #EMI_TYPE_EMI1}
	 */
	public abstract void write(OutputStream out, int emiType) throws IOException;

	/**
	 * @return the number of bytes that {@link #write(OutputStream, int)} writes for this EMI type
	 */
	public int getSize(int emiType) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(32);
		try {
			write(out, emiType);
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
			return 0;
		}
		return out.size();
	}

	/**
	 * Reads one message that a data link received: L_Data messages (L_Data.req, .con, .ind)
	 * become an {@link L_Data_cEMI}, any other message code an {@link L_Raw_cEMI} holding the
	 * bytes after the message code (in common EMI, after the additional information of L_Raw and
	 * L_Busmon messages). EMI1 message codes are turned into their common EMI codes.
	 * 
	 * @param buffer
	 *            the received bytes
	 * @param offset
	 *            where the message code is
	 * @param length
	 *            the message length, message code included
	 * @param emiType
	 *            the format of the bytes
	 * @return the message
	 * @throws IllegalArgumentException
	 *             if an L_Data message is shorter than its own length fields say
	 */
	public static cEMI read(byte[] buffer, int offset, int length, int emiType) {
		if (length < 1) {
			throw new IllegalArgumentException("empty message");
		}
		int code = buffer[offset] & 0xFF;
		if (emiType == EMI_TYPE_EMI1) {
			if (code == EMI1_L_DATA_CON) {
				code = L_DATA_CON;
			} else if (code == EMI1_L_DATA_IND) {
				code = L_DATA_IND;
			}
		}
		if (code == L_DATA_REQ || code == L_DATA_CON || code == L_DATA_IND) {
			return L_Data_cEMI.read(code, buffer, offset + 1, length - 1, emiType);
		}
		L_Raw_cEMI raw = new L_Raw_cEMI(code);
		int start = 1;
		if (emiType == EMI_TYPE_CEMI && length > 1
				&& (code == L_RAW_REQ || code == L_RAW_IND || code == L_RAW_CON || code == L_BUSMON_IND)) {
			// common EMI: the additional information (its length, then its bytes) precedes the frame
			start = Math.min(length, 2 + (buffer[offset + 1] & 0xFF));
		}
		byte[] frame = new byte[length - start];
		System.arraycopy(buffer, offset + start, frame, 0, frame.length);
		raw.setRawFrame(frame);
		return raw;
	}

	/**
	 * @return the message code as it is written in the given EMI type (EMI1 has its own codes
	 *         for L_Data.con and L_Data.ind)
	 */
	protected int getMessageCode(int emiType) {
		if (emiType == EMI_TYPE_EMI1) {
			if (messageCode == L_DATA_CON) {
				return EMI1_L_DATA_CON;
			}
			if (messageCode == L_DATA_IND) {
				return EMI1_L_DATA_IND;
			}
		}
		return messageCode;
	}

	/**
	 * @return the name of the message code, e.g. "L_Data.ind", or its hexadecimal value
	 */
	protected String getMessageName() {
		switch (messageCode) {
		case L_RAW_REQ:
			return "L_Raw.req";
		case L_DATA_REQ:
			return "L_Data.req";
		case L_DATA_IND:
			return "L_Data.ind";
		case L_BUSMON_IND:
			return "L_Busmon.ind";
		case L_RAW_IND:
			return "L_Raw.ind";
		case L_DATA_CON:
			return "L_Data.con";
		case L_RAW_CON:
			return "L_Raw.con";
		default:
			return "0x" + Integer.toHexString(messageCode);
		}
	}
}
