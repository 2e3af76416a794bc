package com.welvera.easy.address;

import java.util.Arrays;

/**
 * <code>DD0</code> is the device descriptor of type 0 (mask version) that a KNX device gives back
 * to a device descriptor read, e.g. 07 01. A device that answers has a DD0, which is how the
 * discovery knows that an individual address is used.
 */
public class DD0 {

	/**
	 * The descriptor as read, most significant byte first.
	 */
	private final byte[] value;

	/**
	 * @param value
	 *            the descriptor bytes as read on the bus; the array is copied
	 */
	public DD0(byte[] value) {
		// A null array is kept as an empty descriptor.
		this.value = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
	}

	/**
	 * @return the descriptor as hexadecimal digits, e.g. "0701"
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (byte b : value) {
			result.append(String.format("%02X", b & 0xFF));
		}
		return result.toString();
	}
}
