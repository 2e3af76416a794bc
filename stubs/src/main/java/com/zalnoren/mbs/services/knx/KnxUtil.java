/*
 * Stand-in for the platform's KNX helper (com.zalnoren.mbs.services.knx.KnxUtil): address and
 * byte formatting, configuration reading and sleeping for the KNX stack, written from its callers
 * in this program.
 */
package com.zalnoren.mbs.services.knx;

import java.util.Dictionary;

/**
 * Small helpers of the KNX stack.
 */
public final class KnxUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private KnxUtil() {
	}

	/**
	 * Formats a 16-bit KNX address.
	 * <p>
	 * A group address in 3 levels is main/middle/sub (5/3/8 bits, e.g. 0x0A03 gives 1/2/3), in 2
	 * levels main/sub (5/11 bits). An individual address in 3 levels is area.line.device (4/4/8
	 * bits, e.g. 0x1105 gives 1.1.5), in 2 levels 8/8 bits. Any other level count gives the plain
	 * number.
	 * 
	 * @param address
	 *            the address, 0 to 0xFFFF
	 * @param levels
	 *            number of levels, 1 to 3
	 * @param separator
	 *            the character put between the levels
	 * @param group
	 *            true for a group address, false for an individual address
	 * @return the formatted address
	 */
	public static String toString(int address, int levels, char separator, boolean group) {
		int a = address & 0xFFFF;
		StringBuilder sb = new StringBuilder(12);

		if (levels == 3) {
			if (group) {
				sb.append((a >> 11) & 0x1F).append(separator).append((a >> 8) & 0x07).append(separator).append(a & 0xFF);
			} else {
				sb.append((a >> 12) & 0x0F).append(separator).append((a >> 8) & 0x0F).append(separator).append(a & 0xFF);
			}
		} else if (levels == 2) {
			if (group) {
				sb.append((a >> 11) & 0x1F).append(separator).append(a & 0x7FF);
			} else {
				sb.append((a >> 8) & 0xFF).append(separator).append(a & 0xFF);
			}
		} else {
			sb.append(a);
		}
		return sb.toString();
	}

	/**
	 * Hexadecimal dump of bytes, two upper case digits per byte separated by spaces, e.g.
	 * "68 0B 0B 68". Null gives "null".
	 */
	public static String toHex(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Reads an int from a configuration: a Number is taken as is, a String is decoded (decimal,
	 * or hexadecimal with 0x). A missing key, another type or an unreadable String gives the
	 * default value.
	 */
	public static int getIntProperty(Dictionary props, String key, int defaultValue) {
		if (props == null) {
			return defaultValue;
		}
		Object value = props.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.decode(((String) value).trim()).intValue();
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Sleeps the given milliseconds. An interrupt ends the sleep early and is kept as the
	 * thread's interrupted status.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
