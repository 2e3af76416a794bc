/*
 * Stand-in for the platform's broadcast application services
 * (com.zalnoren.mbs.services.knx.layerApp.BroadcastService), written from its callers in this
 * program (the broadcast communicator and the product discovery).
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * Builds the L_Data.req frames of the application layer services sent in broadcast mode (to the
 * broadcast address 0) or system broadcast mode (KNX 03.03.07). The caller sends them through a
 * data link and collects the responses from the data link's frame events.
 * <p>
 * Each method takes the priority (0 system, 1 normal, 2 urgent, 3 low) and, last, whether a link
 * layer acknowledge is requested.
 */
public final class BroadcastService {

	private BroadcastService() {
	}

	private static L_Data_cEMI broadcast(int priority, boolean ackRequest, boolean system, int apci, int dataShort, byte[] data) {
		L_Data_cEMI frame = Apdu.frame(0, true, priority, ackRequest, apci, dataShort, data);
		frame.setSystemBroadcast(system);
		return frame;
	}

	/**
	 * A_IndividualAddress_Read: every device in programming mode answers with an
	 * A_IndividualAddress_Response (APCI 0x140) from its individual address.
	 */
	public static L_Data_cEMI A_IndividualAddress_Read(int priority, boolean ackRequest) {
		return broadcast(priority, ackRequest, false, Apdu.INDIVIDUAL_ADDRESS_READ, 0, null);
	}

	/**
	 * A_IndividualAddress_Write: the devices in programming mode take the new individual address.
	 */
	public static L_Data_cEMI A_IndividualAddress_Write(int priority, int newAddress, boolean ackRequest) {
		return broadcast(priority, ackRequest, false, Apdu.INDIVIDUAL_ADDRESS_WRITE, 0,
				new byte[] { (byte) (newAddress >> 8), (byte) newAddress });
	}

	/**
	 * A_IndividualAddressSerialNumber_Read (system broadcast): the device with this serial number
	 * answers (APCI 0x3DD) from its individual address, with its serial number and domain address.
	 * 
	 * @param serialNumber
	 *            the 6-byte serial number
	 */
	public static L_Data_cEMI A_IndividualAddressSerialNumber_Read(int priority, byte[] serialNumber, boolean ackRequest) {
		return broadcast(priority, ackRequest, true, Apdu.INDIVIDUAL_ADDRESS_SERIAL_NUMBER_READ, 0, Apdu.concat(serialNumber));
	}

	/**
	 * A_IndividualAddressSerialNumber_Write (system broadcast): the device with this serial number
	 * takes the new individual address. Data: serial number, new address, 4 reserved bytes.
	 */
	public static L_Data_cEMI A_IndividualAddressSerialNumber_Write(int priority, byte[] serialNumber, int newAddress,
			boolean ackRequest) {
		return broadcast(priority, ackRequest, true, Apdu.INDIVIDUAL_ADDRESS_SERIAL_NUMBER_WRITE, 0,
				Apdu.concat(serialNumber, new byte[] { (byte) (newAddress >> 8), (byte) newAddress }, new byte[4]));
	}

	/**
	 * A_NetworkParameter_Read (system broadcast): the devices holding this property answer (APCI
	 * 0x3DB) with the object type, the property id, the test info and the value.
	 * 
	 * @param objectType
	 *            the interface object type (2 bytes)
	 * @param propertyId
	 *            the property id (1 byte)
	 * @param testInfo
	 *            the test info
	 */
	public static L_Data_cEMI A_NetworkParameter_Read(int priority, int objectType, int propertyId, byte[] testInfo,
			boolean ackRequest) {
		return broadcast(priority, ackRequest, true, Apdu.NETWORK_PARAMETER_READ, 0,
				Apdu.concat(Apdu.networkParameterHeader(objectType, propertyId), testInfo));
	}

	/**
	 * A_NetworkParameter_Write (system broadcast): object type, property id, value.
	 */
	public static L_Data_cEMI A_NetworkParameter_Write(int priority, int objectType, int propertyId, byte[] value,
			boolean ackRequest) {
		return broadcast(priority, ackRequest, true, Apdu.NETWORK_PARAMETER_WRITE, 0,
				Apdu.concat(Apdu.networkParameterHeader(objectType, propertyId), value));
	}

	/**
	 * A_DomainAddressSerialNumber_Read (system broadcast): the device with this serial number
	 * answers (APCI 0x3ED) with its serial number and domain address.
	 */
	public static L_Data_cEMI A_DomainAddressSerialNumber_Read(int priority, byte[] serialNumber, boolean ackRequest) {
		return broadcast(priority, ackRequest, true, Apdu.DOMAIN_ADDRESS_SERIAL_NUMBER_READ, 0, Apdu.concat(serialNumber));
	}

	/**
	 * A_DomainAddressSerialNumber_Write (system broadcast): the device with this serial number
	 * takes the domain address. Data: serial number, domain address.
	 */
	public static L_Data_cEMI A_DomainAddressSerialNumber_Write(int priority, byte[] serialNumber, byte[] domainAddress,
			boolean ackRequest) {
		return broadcast(priority, ackRequest, true, Apdu.DOMAIN_ADDRESS_SERIAL_NUMBER_WRITE, 0,
				Apdu.concat(serialNumber, domainAddress));
	}

	/**
	 * A_SystemNetworkParameter_Read (system broadcast): the devices holding this property answer
	 * (APCI 0x1C9) with the same object type, property id and test info, then the value. Data:
	 * object type (2 bytes), property id (12 bits) and 4 reserved bits, test info.
	 */
	public static L_Data_cEMI A_SystemNetworkParameter_Read(int priority, int objectType, int propertyId, byte[] testInfo,
			boolean ackRequest) {
		byte[] header = new byte[] { (byte) (objectType >> 8), (byte) objectType, (byte) (propertyId >> 4),
				(byte) ((propertyId & 0x0F) << 4) };
		return broadcast(priority, ackRequest, true, Apdu.SYSTEM_NETWORK_PARAMETER_READ, 0, Apdu.concat(header, testInfo));
	}
}
