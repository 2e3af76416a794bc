package com.welvera.easy.address;

import java.util.HashMap;
import java.util.Map;

/**
 * A KNX group address: 16 bits, written in 3 levels main/middle/sub (5/3/8 bits), e.g. 0x0A03 is
 * "1/2/3". The type tells what the address is used for; it is not part of the identity of the
 * address. Addresses are ordered by their 16 bits (the relearning validation keeps them in a
 * TreeSet).
 */
public class GroupAddress implements Comparable<GroupAddress> {

	/**
	 * Key of the address value in the map written by {@link #toMap(GroupAddress)}.
	 */
	protected static final String ADDRESS_KEY = "address";

	/**
	 * Key of the type in the map written by {@link #toMap(GroupAddress)}; DataPoint reads it back.
	 */
	protected static final String TYPE_KEY = "type";

	/**
	 * Key of the serial number of an extended address in the map written by
	 * {@link #toMap(GroupAddress)}; DataPoint reads it back.
	 */
	protected static final String SERIAL_NUMBER_KEY = "serialNumber";

	private static final int MAX_ADDRESS = 0xFFFF;

	private static final int MAX_MAIN = 0x1F;

	private static final int MAX_MIDDLE = 0x07;

	private static final int MAX_SUB_3_LEVELS = 0xFF;

	private static final int MAX_SUB_2_LEVELS = 0x7FF;

	private static final String SEPARATOR = "/";

	/**
	 * The 16 bits of the address.
	 */
	private final int address;

	/**
	 * What the address is used for; a new address is a link address.
	 */
	private TypeGroupAddress type = TypeGroupAddress.LINK;

	/**
	 * @param address
	 *            the address; only the low 16 bits are kept, so a sign-extended value read from 2
	 *            bytes gives the same address
	 */
	public GroupAddress(int address) {
		this.address = address & MAX_ADDRESS;
	}

	/**
	 * @param address
	 *            the address
	 * @param type
	 *            what the address is used for
	 */
	public GroupAddress(int address, TypeGroupAddress type) {
		this(address);
		this.type = type;
	}

	/**
	 * Parses the text of an address: "main/middle/sub" (5/3/8 bits), "main/sub" (5/11 bits) or a
	 * decimal number from 0 to 65535.
	 * 
	 * @param address
	 *            the text of the address
	 * @throws NumberFormatException
	 *             when the text is not an address
	 */
	public GroupAddress(String address) {
		this(parse(address));
	}

	/**
	 * @param bytes
	 *            the 2 bytes of the address, most significant first
	 */
	public GroupAddress(byte[] bytes) {
		this(fromBytes(bytes, 0));
	}

	/**
	 * Reads 2 bytes as an address, most significant first.
	 */
	protected static int fromBytes(byte[] bytes, int offset) {
		if (bytes == null || bytes.length < offset + 2) {
			throw new IllegalArgumentException("A group address needs 2 bytes");
		}
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}

	private static int parse(String text) {
		if (text == null) {
			throw new NumberFormatException("null group address");
		}
		String[] levels = text.trim().split(SEPARATOR, -1);
		int value;
		if (levels.length == 3) {
			int main = parseLevel(levels[0], MAX_MAIN, text);
			int middle = parseLevel(levels[1], MAX_MIDDLE, text);
			int sub = parseLevel(levels[2], MAX_SUB_3_LEVELS, text);
			value = (main << 11) | (middle << 8) | sub;
		} else if (levels.length == 2) {
			int main = parseLevel(levels[0], MAX_MAIN, text);
			int sub = parseLevel(levels[1], MAX_SUB_2_LEVELS, text);
			value = (main << 11) | sub;
		} else if (levels.length == 1) {
			value = parseLevel(levels[0], MAX_ADDRESS, text);
		} else {
			throw new NumberFormatException("Not a group address: " + text);
		}
		return value;
	}

	private static int parseLevel(String level, int max, String text) {
		int value = Integer.parseInt(level.trim());
		if (value < 0 || value > max) {
			throw new NumberFormatException("Not a group address: " + text);
		}
		return value;
	}

	/**
	 * @return the 16 bits of the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @return the 2 bytes of the address, most significant first
	 */
	public byte[] getBytes() {
		return new byte[] { (byte) ((address >> 8) & 0xFF), (byte) (address & 0xFF) };
	}

	public TypeGroupAddress getType() {
		return type;
	}

	public void setType(TypeGroupAddress type) {
		this.type = type;
	}

	/**
	 * Gives the properties of the given address as DataPoint stores them: the address, its type
	 * name and, for an extended address, the map of its serial number.
	 * 
	 * @param groupAddress
	 *            the address to map
	 * @return the properties of the address
	 */
	public Map<String, Object> toMap(GroupAddress groupAddress) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ADDRESS_KEY, groupAddress.getAddress());
		if (groupAddress.getType() != null) {
			properties.put(TYPE_KEY, groupAddress.getType().name());
		}
		if (groupAddress instanceof ExtendedGroupAddress) {
			ExtendedGroupAddress extendedGroupAddress = (ExtendedGroupAddress) groupAddress;
			if (extendedGroupAddress.getSerialNumber() != null) {
				properties.put(SERIAL_NUMBER_KEY, extendedGroupAddress.getSerialNumber().toMap());
			}
		}
		return properties;
	}

	/**
	 * Two addresses are equal when they are of the same class and have the same value; the type
	 * is not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return address == ((GroupAddress) obj).address;
	}

	@Override
	public int hashCode() {
		return address;
	}

	/**
	 * Orders addresses by their 16 bits; the type and the class are not compared.
	 */
	@Override
	public int compareTo(GroupAddress other) {
		return Integer.compare(address, other.address);
	}

	/**
	 * @return the address in 3 levels, e.g. "1/2/3"
	 */
	@Override
	public String toString() {
		return ((address >> 11) & MAX_MAIN) + SEPARATOR + ((address >> 8) & MAX_MIDDLE) + SEPARATOR
				+ (address & MAX_SUB_3_LEVELS);
	}
}
