package com.welvera.easy.address;

import com.welvera.easy.common.SerialNumber;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * A group address of a KNX RF product: the group address together with the serial number of the
 * product that sends it. It is written as 12 hexadecimal digits of serial number, a colon and 4
 * hexadecimal digits of address, e.g. "0123456789AB:00FF", and held on 8 bytes: the serial number
 * then the address.
 */
public class ExtendedGroupAddress extends GroupAddress {

	private static final int SERIAL_NUMBER_LENGTH = 6;

	private static final int EXTENDED_LENGTH = 8;

	private static final String SEPARATOR = ":";

	/**
	 * The serial number of the sending product.
	 */
	private final SerialNumber serialNumber;

	/**
	 * @param address
	 *            the group address
	 * @param serialNumber
	 *            the serial number of the sending product
	 */
	public ExtendedGroupAddress(int address, SerialNumber serialNumber) {
		super(address);
		this.serialNumber = serialNumber;
	}

	/**
	 * Parses the text written by {@link #toString()}, e.g. "0123456789AB:00FF".
	 * 
	 * @param address
	 *            the text of the address
	 * @throws NumberFormatException
	 *             when the text is not an extended address
	 */
	public ExtendedGroupAddress(String address) {
		super(parseAddress(address));
		this.serialNumber = new SerialNumber(address.trim().substring(0, address.trim().indexOf(SEPARATOR)));
	}

	/**
	 * @param bytes
	 *            8 bytes: the 6 bytes of the serial number then the 2 bytes of the address
	 */
	public ExtendedGroupAddress(byte[] bytes) {
		super(fromBytes(checkLength(bytes), SERIAL_NUMBER_LENGTH));
		this.serialNumber = new SerialNumber(Arrays.copyOf(bytes, SERIAL_NUMBER_LENGTH));
	}

	private static byte[] checkLength(byte[] bytes) {
		if (bytes == null || bytes.length < EXTENDED_LENGTH) {
			throw new IllegalArgumentException("An extended group address needs " + EXTENDED_LENGTH + " bytes");
		}
		return bytes;
	}

	private static int parseAddress(String text) {
		if (text == null) {
			throw new NumberFormatException("null extended group address");
		}
		String trimmed = text.trim();
		int separator = trimmed.indexOf(SEPARATOR);
		if (separator != SERIAL_NUMBER_LENGTH * 2) {
			throw new NumberFormatException("Not an extended group address: " + text);
		}
		// Only the 4 digits after the serial number belong to this address; a Translation adds its
		// own part after them.
		String address = trimmed.substring(separator + 1);
		int next = address.indexOf(SEPARATOR);
		if (next >= 0) {
			address = address.substring(0, next);
		}
		int value = Integer.parseInt(address, 16);
		if (value < 0 || value > 0xFFFF) {
			throw new NumberFormatException("Not an extended group address: " + text);
		}
		return value;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return the 8 bytes: the serial number then the address
	 */
	@Override
	public byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(EXTENDED_LENGTH);
		buffer.put(serialNumber == null ? new byte[SERIAL_NUMBER_LENGTH] : serialNumber.getBytes());
		buffer.put(super.getBytes());
		return buffer.array();
	}

	/**
	 * Equal when the address and the serial number are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(serialNumber, ((ExtendedGroupAddress) obj).serialNumber);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(serialNumber);
	}

	/**
	 * @return the serial number, a colon and the address as 4 hexadecimal digits
	 */
	@Override
	public String toString() {
		return String.valueOf(serialNumber) + SEPARATOR + String.format("%04X", getAddress());
	}
}
