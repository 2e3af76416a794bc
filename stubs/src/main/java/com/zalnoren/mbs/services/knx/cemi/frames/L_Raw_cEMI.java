/*
 * Stand-in for the platform's raw frame message (com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI):
 * a message whose frame bytes the KNX stack passes through unread, written from its callers in this
 * program.
 */
package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An L_Raw message (L_Raw.req 0x10, L_Raw.ind 0x2D, L_Raw.con 0x2F) or any other message that is
 * not an L_Data one: a message code followed by raw frame bytes.
 */
public class L_Raw_cEMI extends cEMI {

	private byte[] rawFrame = new byte[0];

	/**
	 * @param messageCode
	 *            the message code, e.g. 0x10 for L_Raw.req
	 */
	public L_Raw_cEMI(int messageCode) {
		super(messageCode);
	}

	/**
	 * @return the frame bytes (the array itself, not a copy)
	 */
	public byte[] getRawFrame() {
		return rawFrame;
	}

	/**
	 * @param rawFrame
	 *            the frame bytes; null means none
	 */
	public void setRawFrame(byte[] rawFrame) {
		this.rawFrame = rawFrame == null ? new byte[0] : rawFrame;
	}

	/**
	 * Writes the message code and the frame bytes; in common EMI an L_Raw or L_Busmon message
	 * gets an empty additional information (length 0) between them.
	 */
	@Override
	public void write(OutputStream out, int emiType) throws IOException {
		out.write(getMessageCode(emiType));
		if (emiType == EMI_TYPE_CEMI && (messageCode == L_RAW_REQ || messageCode == L_RAW_IND || messageCode == L_RAW_CON
				|| messageCode == L_BUSMON_IND)) {
			out.write(0);
		}
		out.write(rawFrame);
	}

	@Override
	public String toString() {
		return getMessageName() + " [" + KnxUtil.toHex(rawFrame) + "]";
	}
}
