/*
 * Stand-in for the platform's point-to-point connectionless application services
 * (com.zalnoren.mbs.services.knx.layerApp.P2PService), written from its callers in this program
 * (the point-to-point communicator, the product discovery and the RF product service).
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * Builds the L_Data.req frames of the application layer services sent point-to-point
 * connectionless (T_Data_Individual) to one device (KNX 03.03.07). Each method takes the
 * destination individual address, the priority (0 system, 1 normal, 2 urgent, 3 low) and whether
 * a link layer acknowledge is requested.
 */
public final class P2PService {

	private P2PService() {
	}

	private static L_Data_cEMI individual(int destination, int priority, boolean ackRequest, int apci, int dataShort,
			byte[] data) {
		return Apdu.frame(destination, false, priority, ackRequest, apci, dataShort, data);
	}

	/**
	 * A_DeviceDescriptor_Read: the device answers (APCI 0x340) with the descriptor.
	 * 
	 * @param descriptorType
	 *            the descriptor type, e.g. 0 or 2
	 */
	public static L_Data_cEMI A_DeviceDescriptor_Read(int destination, int priority, int descriptorType, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.DEVICE_DESCRIPTOR_READ, descriptorType, null);
	}

	/**
	 * A_PropertyValue_Read: the device answers (APCI 0x3D6) with the same object index, property
	 * id, count and start index, then the values (count 0 when it failed).
	 */
	public static L_Data_cEMI A_PropertyValue_Read(int destination, int priority, int objectIndex, int propertyId, int count,
			int startIndex, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.PROPERTY_VALUE_READ, 0,
				Apdu.propertyHeader(objectIndex, propertyId, count, startIndex));
	}

	/**
	 * A_PropertyValue_Write: the device writes the values and answers like a read (APCI 0x3D6).
	 */
	public static L_Data_cEMI A_PropertyValue_Write(int destination, int priority, int objectIndex, int propertyId, int count,
			int startIndex, byte[] data, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.PROPERTY_VALUE_WRITE, 0,
				Apdu.concat(Apdu.propertyHeader(objectIndex, propertyId, count, startIndex), data));
	}

	/**
	 * A_FunctionPropertyCommand: object index, property id, data. The device answers with an
	 * A_FunctionPropertyStateResponse (APCI 0x2C9): object index, property id, return code, data.
	 */
	public static L_Data_cEMI A_FunctionPropertyCommand(int destination, int priority, int objectIndex, int propertyId,
			byte[] data, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.FUNCTION_PROPERTY_COMMAND, 0,
				Apdu.concat(new byte[] { (byte) objectIndex, (byte) propertyId }, data));
	}

	/**
	 * A_FunctionPropertyState_Read: object index, property id, data; answered like
	 * {@link #A_FunctionPropertyCommand(int, int, int, int, byte[], boolean)}.
	 */
	public static L_Data_cEMI A_FunctionPropertyState_Read(int destination, int priority, int objectIndex, int propertyId,
			byte[] data, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.FUNCTION_PROPERTY_STATE_READ, 0,
				Apdu.concat(new byte[] { (byte) objectIndex, (byte) propertyId }, data));
	}

	/**
	 * A_Link_Read: the device answers (APCI 0x3E6) with the group object number, the sending
	 * address and start index, and the group addresses linked to the group object.
	 * 
	 * @param groupObjectNumber
	 *            the group object
	 * @param startIndex
	 *            the first link to read (4 bits)
	 */
	public static L_Data_cEMI A_Link_Read(int destination, int priority, int groupObjectNumber, int startIndex, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.LINK_READ, 0,
				new byte[] { (byte) groupObjectNumber, (byte) (startIndex & 0x0F) });
	}

	/**
	 * A_Link_Write: adds or deletes the link between a group object and a group address. Data:
	 * group object number, flags (bit 1 delete, bit 0 sending address), group address.
	 */
	public static L_Data_cEMI A_Link_Write(int destination, int priority, int groupObjectNumber, boolean delete,
			boolean sendingAddress, int groupAddress, boolean ackRequest) {
		int flags = (delete ? 0x02 : 0) | (sendingAddress ? 0x01 : 0);
		return individual(destination, priority, ackRequest, Apdu.LINK_WRITE, 0,
				new byte[] { (byte) groupObjectNumber, (byte) flags, (byte) (groupAddress >> 8), (byte) groupAddress });
	}

	/**
	 * A_Restart with master reset (APCI 0x381): erase code and channel number. The device answers
	 * with an A_Restart_Response (APCI 0x3A1) before it resets.
	 */
	public static L_Data_cEMI A_Master_Reset(int destination, int priority, boolean ackRequest, byte eraseCode, byte channel) {
		return individual(destination, priority, ackRequest, Apdu.RESTART_MASTER_RESET, 0, new byte[] { eraseCode, channel });
	}

	/**
	 * A_Restart (basic restart, APCI 0x380); no answer.
	 */
	public static L_Data_cEMI A_Restart(int destination, int priority, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.RESTART, 0, null);
	}

	/**
	 * A_NetworkParameter_Read sent to one device: object type, property id, test info; answered
	 * with APCI 0x3DB.
	 */
	public static L_Data_cEMI A_NetworkParameter_Read(int destination, int priority, int objectType, int propertyId,
			byte[] testInfo, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.NETWORK_PARAMETER_READ, 0,
				Apdu.concat(Apdu.networkParameterHeader(objectType, propertyId), testInfo));
	}

	/**
	 * A_NetworkParameter_Write sent to one device: object type, property id, value.
	 */
	public static L_Data_cEMI A_NetworkParameter_Write(int destination, int priority, int objectType, int propertyId,
			byte[] value, boolean ackRequest) {
		return individual(destination, priority, ackRequest, Apdu.NETWORK_PARAMETER_WRITE, 0,
				Apdu.concat(Apdu.networkParameterHeader(objectType, propertyId), value));
	}
}
