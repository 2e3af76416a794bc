/*
 * Stand-in for the platform's request/response service
 * (com.zalnoren.mbs.services.knx.layerApp.RequestResponseService), written from its caller in this
 * program (the synchronous request/response service, which uses it as its matcher).
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.stubs.KnxStubs;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends requests through one data link and waits for their responses: the frames the data link
 * posts are matched against the pending request by {@link #match(cEMI, cEMI)}, and a request with
 * no matching response within the timeout gets none.
 */
public class RequestResponseService implements RequestResponseMatcher {

	private final DataLink dataLink;

	private volatile int waitForResponseTimeout = 5000;

	/**
	 * @param dataLink
	 *            the data link that sends the requests and posts the responses
	 */
	public RequestResponseService(DataLink dataLink) {
		this.dataLink = dataLink;
	}

	/**
	 * @param timeout
	 *            how long {@link #dataRequest(cEMI)} waits for a response, in ms (5000 by default)
	 */
	public void setWaitForResponseTimeout(int timeout) {
		this.waitForResponseTimeout = timeout;
	}

	/**
	 * A response matches a request when both are L_Data frames, the response is an indication
	 * carrying the APCI that answers the request's APCI (e.g. 0x3D6 for 0x3D5, 0x340 for 0x300),
	 * and it comes from the request's destination (for an individual destination) or goes to the
	 * request's group address (for a group destination; any source answers a broadcast). The
	 * leading data bytes that the response repeats from the request (serial number, object index
	 * and property id, group object...) must be equal.
	 */
	public boolean match(cEMI request, cEMI response) {
		if (!(request instanceof L_Data_cEMI) || !(response instanceof L_Data_cEMI)
				|| response.getMessageCode() != cEMI.L_DATA_IND) {
			return false;
		}
		L_Data_cEMI req = (L_Data_cEMI) request;
		L_Data_cEMI res = (L_Data_cEMI) response;

		int expected = Apdu.responseOf(req.getAPCI());
		if (expected < 0 || res.getAPCI() != expected) {
			return false;
		}

		if (req.isGroupDestination()) {
			if (req.getDestination() != 0 && (!res.isGroupDestination() || res.getDestination() != req.getDestination())) {
				return false;
			}
		} else if (res.getSource() != req.getDestination()) {
			return false;
		}

		int echoed = Apdu.echoedLength(req.getAPCI());
		if (echoed > 0) {
			byte[] reqData = req.getDataLong();
			byte[] resData = res.getDataLong();
			if (reqData == null || resData == null || reqData.length < echoed || resData.length < echoed
					|| !Arrays.equals(Arrays.copyOf(reqData, echoed), Arrays.copyOf(resData, echoed))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the request and waits for its response.
	 * 
	 * @param request
	 *            the request
	 * @return the first matching response, null if the data link did not send the request or no
	 *         response came within the timeout
	 * @throws IOException
	 *             if the data link cannot send
	 */
	public cEMI dataRequest(cEMI request) throws IOException, InterruptedException {
		PendingRequest pending = new PendingRequest(request);
		KnxStubs.addFrameListener(pending);
		try {
			if (!dataLink.dataRequest(request)) {
				return null;
			}
			return pending.await(waitForResponseTimeout);
		} finally {
			KnxStubs.removeFrameListener(pending);
		}
	}

	/**
	 * A request waiting for its response.
	 */
	private final class PendingRequest implements KnxStubs.FrameListener {

		private final cEMI request;
		private cEMI response;

		PendingRequest(cEMI request) {
			this.request = request;
		}

		public synchronized void frameReceived(Object driver, cEMI frame) {
			if (response == null && driver == dataLink && match(request, frame)) {
				response = frame;
				notifyAll();
			}
		}

		synchronized cEMI await(long timeout) throws InterruptedException {
			long end = Time.getTick() + timeout;
			long left = timeout;
			while (response == null && left > 0) {
				wait(left);
				left = end - Time.getTick();
			}
			return response;
		}
	}
}
