/*
 * Part of the stand-in for the platform's KNX application layer
 * (com.zalnoren.mbs.services.knx.layerApp): builds the L_Data.req frames of the application layer
 * services and knows which response answers which request. Written from the callers of the
 * services in this program.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * APCI values of the application layer services (KNX 03.03.07) and the frame builder shared by
 * {@link BroadcastService}, {@link MulticastService}, {@link P2PService} and
 * {@link P2PConnectedService}.
 */
final class Apdu {

	static final int GROUP_VALUE_READ = 0x000;
	static final int GROUP_VALUE_RESPONSE = 0x040;
	static final int GROUP_VALUE_WRITE = 0x080;
	static final int INDIVIDUAL_ADDRESS_WRITE = 0x0C0;
	static final int INDIVIDUAL_ADDRESS_READ = 0x100;
	static final int INDIVIDUAL_ADDRESS_RESPONSE = 0x140;
	static final int MEMORY_READ = 0x200;
	static final int MEMORY_RESPONSE = 0x240;
	static final int SYSTEM_NETWORK_PARAMETER_READ = 0x1C8;
	static final int SYSTEM_NETWORK_PARAMETER_RESPONSE = 0x1C9;
	static final int FUNCTION_PROPERTY_COMMAND = 0x2C7;
	static final int FUNCTION_PROPERTY_STATE_READ = 0x2C8;
	static final int FUNCTION_PROPERTY_STATE_RESPONSE = 0x2C9;
	static final int DEVICE_DESCRIPTOR_READ = 0x300;
	static final int DEVICE_DESCRIPTOR_RESPONSE = 0x340;
	static final int RESTART = 0x380;
	static final int RESTART_MASTER_RESET = 0x381;
	static final int RESTART_RESPONSE = 0x3A1;
	static final int PROPERTY_VALUE_READ = 0x3D5;
	static final int PROPERTY_VALUE_RESPONSE = 0x3D6;
	static final int PROPERTY_VALUE_WRITE = 0x3D7;
	static final int PROPERTY_DESCRIPTION_READ = 0x3D8;
	static final int PROPERTY_DESCRIPTION_RESPONSE = 0x3D9;
	static final int NETWORK_PARAMETER_READ = 0x3DA;
	static final int NETWORK_PARAMETER_RESPONSE = 0x3DB;
	static final int INDIVIDUAL_ADDRESS_SERIAL_NUMBER_READ = 0x3DC;
	static final int INDIVIDUAL_ADDRESS_SERIAL_NUMBER_RESPONSE = 0x3DD;
	static final int INDIVIDUAL_ADDRESS_SERIAL_NUMBER_WRITE = 0x3DE;
	static final int NETWORK_PARAMETER_WRITE = 0x3E4;
	static final int LINK_READ = 0x3E5;
	static final int LINK_RESPONSE = 0x3E6;
	static final int LINK_WRITE = 0x3E7;
	static final int DOMAIN_ADDRESS_SERIAL_NUMBER_READ = 0x3EC;
	static final int DOMAIN_ADDRESS_SERIAL_NUMBER_RESPONSE = 0x3ED;
	static final int DOMAIN_ADDRESS_SERIAL_NUMBER_WRITE = 0x3EE;

	private Apdu() {
	}

	/**
	 * An L_Data.req frame with its destination, priority and APDU. The source stays 0: the data
	 * link (or the media service) puts the local individual address there.
	 * 
	 * @param destination
	 *            the destination address
	 * @param group
	 *            true for a group destination (the broadcast address 0 included)
	 * @param priority
	 *            0 system, 1 normal, 2 urgent, 3 low
	 * @param ackRequest
	 *            true to ask for a link layer acknowledge
	 * @param apci
	 *            the APCI
	 * @param dataShort
	 *            the short data of a 4-bit APCI
	 * @param data
	 *            the data after the two APCI octets, null for none
	 */
	static L_Data_cEMI frame(int destination, boolean group, int priority, boolean ackRequest, int apci, int dataShort,
			byte[] data) {
		L_Data_cEMI frame = new L_Data_cEMI(cEMI.L_DATA_REQ);
		frame.setDestination(destination);
		frame.setGroupDestination(group);
		frame.setPriority(priority);
		frame.setAckRequest(ackRequest);
		frame.setAPCI(apci);
		frame.setDataShort(dataShort);
		frame.setDataLong(data);
		return frame;
	}

	/**
	 * Concatenates byte arrays; null arrays count as empty.
	 */
	static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part == null ? 0 : part.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			if (part != null) {
				System.arraycopy(part, 0, result, offset, part.length);
				offset += part.length;
			}
		}
		return result;
	}

	/**
	 * Object type (2 bytes) and property id (1 byte) of the network parameter services.
	 */
	static byte[] networkParameterHeader(int objectType, int propertyId) {
		return new byte[] { (byte) (objectType >> 8), (byte) objectType, (byte) propertyId };
	}

	/**
	 * Object index, property id, then the count (4 bits) and the start index (12 bits) of the
	 * property value services.
	 */
	static byte[] propertyHeader(int objectIndex, int propertyId, int count, int startIndex) {
		return new byte[] { (byte) objectIndex, (byte) propertyId, (byte) (((count & 0x0F) << 4) | ((startIndex >> 8) & 0x0F)),
				(byte) startIndex };
	}

	/**
	 * The APCI of the response that answers a request, -1 for a request that gets none. Property
	 * value and link writes are answered like their reads.
	 */
	static int responseOf(int requestApci) {
		switch (requestApci) {
		case GROUP_VALUE_READ:
			return GROUP_VALUE_RESPONSE;
		case INDIVIDUAL_ADDRESS_READ:
			return INDIVIDUAL_ADDRESS_RESPONSE;
		case MEMORY_READ:
			return MEMORY_RESPONSE;
		case SYSTEM_NETWORK_PARAMETER_READ:
			return SYSTEM_NETWORK_PARAMETER_RESPONSE;
		case FUNCTION_PROPERTY_COMMAND:
		case FUNCTION_PROPERTY_STATE_READ:
			return FUNCTION_PROPERTY_STATE_RESPONSE;
		case DEVICE_DESCRIPTOR_READ:
			return DEVICE_DESCRIPTOR_RESPONSE;
		case RESTART_MASTER_RESET:
			return RESTART_RESPONSE;
		case PROPERTY_VALUE_READ:
		case PROPERTY_VALUE_WRITE:
			return PROPERTY_VALUE_RESPONSE;
		case PROPERTY_DESCRIPTION_READ:
			return PROPERTY_DESCRIPTION_RESPONSE;
		case NETWORK_PARAMETER_READ:
			return NETWORK_PARAMETER_RESPONSE;
		case INDIVIDUAL_ADDRESS_SERIAL_NUMBER_READ:
			return INDIVIDUAL_ADDRESS_SERIAL_NUMBER_RESPONSE;
		case LINK_READ:
		case LINK_WRITE:
			return LINK_RESPONSE;
		case DOMAIN_ADDRESS_SERIAL_NUMBER_READ:
			return DOMAIN_ADDRESS_SERIAL_NUMBER_RESPONSE;
		default:
			return -1;
		}
	}

	/**
	 * How many leading data bytes a response repeats from its request and must equal: the serial
	 * number, the object type and property, the object index and property, the group object, the
	 * memory address.
	 */
	static int echoedLength(int requestApci) {
		switch (requestApci) {
		case INDIVIDUAL_ADDRESS_SERIAL_NUMBER_READ:
		case DOMAIN_ADDRESS_SERIAL_NUMBER_READ:
			return 6;
		case SYSTEM_NETWORK_PARAMETER_READ:
			return 4;
		case NETWORK_PARAMETER_READ:
			return 3;
		case PROPERTY_VALUE_READ:
		case PROPERTY_VALUE_WRITE:
		case PROPERTY_DESCRIPTION_READ:
		case FUNCTION_PROPERTY_COMMAND:
		case FUNCTION_PROPERTY_STATE_READ:
		case MEMORY_READ:
			return 2;
		case LINK_READ:
		case LINK_WRITE:
			return 1;
		default:
			return 0;
		}
	}
}
