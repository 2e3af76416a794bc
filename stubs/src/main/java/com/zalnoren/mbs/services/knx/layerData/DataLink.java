/*
 * Stand-in for the platform's KNX data link service (com.zalnoren.mbs.services.knx.layerData.DataLink),
 * written from its callers and implementers in this program (the media service, the request/response
 * service, the board monitor, the bus simulator's SimulatedDataLinkImpl and the FT1.2 driver).
 */
package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.IOException;

/**
 * The link to a KNX medium, registered as an OSGi service.
 * <p>
 * A data link sends the frames it is given and posts what it receives through the OSGi
 * EventAdmin: topic "com/zalnoren/mbs/services/knx/layerData/FrameEvent" for each received frame
 * (properties "frame" the {@link cEMI}, "driver" the data link, "driver_pid", "timestamp" and
 * "last_frame" in ms, and for an {@link L_Data_cEMI} "source", "target", "priority", "tpci",
 * "apci"), "com/zalnoren/mbs/services/knx/layerData/ConnectEvent" and
 * "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent" when its connection state changes.
 */
public interface DataLink {

	/**
	 * Opens the link to the medium.
	 */
	void connect() throws IOException, InterruptedException;

	/**
	 * Closes the link to the medium.
	 */
	void disconnect() throws IOException, InterruptedException;

	/**
	 * Resets the interface to the medium.
	 */
	void reset() throws IOException, InterruptedException;

	/**
	 * @return true while the link is open
	 */
	boolean isConnected();

	/**
	 * Sends a frame.
	 * 
	 * @param frame
	 *            an L_Data.req or a raw frame
	 * @return true if the frame was sent (for an L_Data.req, confirmed by the medium)
	 * @throws IOException
	 *             if the link cannot send
	 */
	boolean dataRequest(cEMI frame) throws IOException, InterruptedException;

	/**
	 * @return the format the link speaks with its interface: 0x0101 EMI1, 0x0201 EMI2, 0x0401
	 *         common EMI (0 when there is no such interface)
	 */
	int getEMIType();

	/**
	 * @return true if the link keeps the last value seen on each group address
	 */
	boolean isGroupCacheEnabled();

	/**
	 * @param address
	 *            a group address
	 * @return the last group value write or response seen on this group address, null if none
	 */
	L_Data_cEMI queryGroupCache(int address);

	/**
	 * @return the kind of the data link
	 */
	String getType();
}
