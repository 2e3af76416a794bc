/*
 * Answers a raw connection request: process compares the received raw frame byte for byte with
 * FRAME_CONNECTION and, only on an exact match, adds one raw frame carrying
 * FRAME_CONNECTION_RESPONSE. Any other frame gets an empty collection. No state is kept between
 * calls.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.simu.datalink.requestprocessor.RawCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This class manages all the Connection requests.
 * 
 * 
 */
@Component
@Service(RawCemiRequestProcessor.class)
public class ConnectionRequestProcessor implements RawCemiRequestProcessor {

	/**
	 * The connection frame.
	 */
	protected static final byte[] FRAME_CONNECTION = new byte[] { (byte) 0xFD, 0x00, 0x03 };

	/**
	 * The connection response frame.
	 */

	protected static final byte[] FRAME_CONNECTION_RESPONSE = new byte[] { (byte) 0xFD, 0x03, 0x00, 0x20 };

	@Override
	public Collection<L_Raw_cEMI> process(L_Raw_cEMI lRawCemi) {
		Collection<L_Raw_cEMI> responses = new ArrayList<L_Raw_cEMI>();
		// Arrays.equals needs equal length and equal content, so a frame with extra trailing bytes
		// does not match.
		if (Arrays.equals(FRAME_CONNECTION, lRawCemi.getRawFrame())) {
			// A new response object is built on every match, so responses from separate calls
			// never share a frame object.
			responses.add(sendConnectionResponse());
		}
		return responses;
	}

	/**
	 * Builds the connection response.
	 * 
	 * @return - the raw connection response.
	 */
	private L_Raw_cEMI sendConnectionResponse() {
		L_Raw_cEMI responsecemi = new L_Raw_cEMI(45);
		responsecemi.setRawFrame(FRAME_CONNECTION_RESPONSE);
		return responsecemi;
	}

}
