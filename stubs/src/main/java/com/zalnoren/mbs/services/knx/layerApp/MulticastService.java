/*
 * Stand-in for the platform's multicast application services
 * (com.zalnoren.mbs.services.knx.layerApp.MulticastService), written from its callers in this
 * program (the multicast communicator).
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * Builds the L_Data.req frames of the group value services (KNX 03.03.07), sent to a group
 * address. Each method takes the group address, the priority (0 system, 1 normal, 2 urgent, 3 low)
 * and, last, whether a link layer acknowledge is requested.
 */
public final class MulticastService {

	private MulticastService() {
	}

	/**
	 * A_GroupValue_Read: the devices of the group answer with an A_GroupValue_Response (APCI
	 * 0x040) to the same group address.
	 */
	public static L_Data_cEMI A_GroupValue_Read(int groupAddress, int priority, boolean ackRequest) {
		return Apdu.frame(groupAddress, true, priority, ackRequest, Apdu.GROUP_VALUE_READ, 0, null);
	}

	/**
	 * A_GroupValue_Write of a value of up to 6 bits, carried in the APCI octet.
	 */
	public static L_Data_cEMI A_GroupValue_Write(int groupAddress, int priority, int data, boolean ackRequest) {
		return Apdu.frame(groupAddress, true, priority, ackRequest, Apdu.GROUP_VALUE_WRITE, data, null);
	}

	/**
	 * A_GroupValue_Write of a value of one byte or more, carried after the APCI.
	 */
	public static L_Data_cEMI A_GroupValue_Write(int groupAddress, int priority, byte[] data, boolean ackRequest) {
		return Apdu.frame(groupAddress, true, priority, ackRequest, Apdu.GROUP_VALUE_WRITE, 0, data);
	}
}
