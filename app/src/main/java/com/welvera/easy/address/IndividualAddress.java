package com.welvera.easy.address;

import com.welvera.easy.common.MediaType;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A KNX individual address: 16 bits, written area.line.device (4/4/8 bits), e.g. 0x1105 is
 * "1.1.5". The line tells the media in this installation: line 0.2 is the TP line, lines 0.5 and
 * 1.5 are the RF lines (see {@link IndividualAddressConstants}).
 */
public class IndividualAddress implements MappableEntity, Comparable<IndividualAddress> {

	/**
	 * Key of the address in the map, the same key the product events use.
	 */
	private static final String ADDRESS_KEY = "product.address";

	private static final String CONFIGURABLE = "IndividualAddress";

	private static final String PROPERTY_IN_THE_MAP_NOT_VALID = "IndividualAddress fromMap : A property in the map is not valid.";

	private static final int MAX_ADDRESS = 0xFFFF;

	private static final int MAX_AREA = 0x0F;

	private static final int MAX_LINE = 0x0F;

	private static final int MAX_DEVICE = 0xFF;

	private static final String SEPARATOR = ".";

	/**
	 * The lines of the ranges of IndividualAddressConstants, written here as literals because that
	 * class builds IndividualAddress constants while it initializes: 0.2 (513 to 767) is the TP
	 * line, 1.5 (5376 to 5631) the RF line and 0.5 (1281 to 1535) the temporary RF line.
	 */
	private static final int TP_LINE = 0x02;

	private static final int RF_LINE = 0x15;

	private static final int RF_TEMP_LINE = 0x05;

	private static final Logger logger = LoggerFactory.getLogger(IndividualAddress.class);

	/**
	 * The 16 bits of the address.
	 */
	private int address;

	/**
	 * Address 0.0.0, to be filled by {@link #fromMap(Map)}.
	 */
	public IndividualAddress() {
		super();
	}

	/**
	 * @param address
	 *            the address; only the low 16 bits are kept
	 */
	public IndividualAddress(int address) {
		this.address = address & MAX_ADDRESS;
	}

	/**
	 * Parses the text of an address: "area.line.device" (4/4/8 bits) or a decimal number from 0 to
	 * 65535.
	 * 
	 * @param address
	 *            the text of the address
	 * @throws NumberFormatException
	 *             when the text is not an address
	 */
	public IndividualAddress(String address) {
		this.address = parse(address);
	}

	/**
	 * @param bytes
	 *            the 2 bytes of the address, most significant first
	 */
	public IndividualAddress(byte[] bytes) {
		if (bytes == null || bytes.length < 2) {
			throw new IllegalArgumentException("An individual address needs 2 bytes");
		}
		this.address = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
	}

	/**
	 * Builds the address from the map written by {@link #toMap()}; an unreadable map is logged and
	 * leaves the address 0.0.0.
	 * 
	 * @param properties
	 *            the properties
	 */
	public IndividualAddress(Map<String, Object> properties) {
		try {
			fromMap(properties);
		} catch (PersistenceException e) {
			logger.error("Can't load object from persistence", e);
		}
	}

	private static int parse(String text) {
		if (text == null) {
			throw new NumberFormatException("null individual address");
		}
		String trimmed = text.trim();
		String[] levels = trimmed.split("\\.", -1);
		if (levels.length == 3) {
			int area = parseLevel(levels[0], MAX_AREA, text);
			int line = parseLevel(levels[1], MAX_LINE, text);
			int device = parseLevel(levels[2], MAX_DEVICE, text);
			return (area << 12) | (line << 8) | device;
		} else if (levels.length == 1) {
			return parseLevel(trimmed, MAX_ADDRESS, text);
		}
		throw new NumberFormatException("Not an individual address: " + text);
	}

	private static int parseLevel(String level, int max, String text) {
		int value = Integer.parseInt(level.trim());
		if (value < 0 || value > max) {
			throw new NumberFormatException("Not an individual address: " + text);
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

	/**
	 * @return TP for an address of the TP line, RF for an address of an RF line, null for any
	 *         other address
	 */
	public MediaType getMedia() {
		int line = address >> 8;
		if (line == TP_LINE) {
			return MediaType.TP;
		}
		if (line == RF_LINE || line == RF_TEMP_LINE) {
			return MediaType.RF;
		}
		return null;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put(ADDRESS_KEY, address);
		return attributesMap;
	}

	/**
	 * Reads the address under "product.address", as a number or as text.
	 */
	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		Object value = properties == null ? null : properties.get(ADDRESS_KEY);
		try {
			if (value instanceof Number) {
				address = ((Number) value).intValue() & MAX_ADDRESS;
			} else if (value instanceof String) {
				address = parse((String) value);
			} else if (value instanceof IndividualAddress) {
				address = ((IndividualAddress) value).getAddress();
			} else {
				throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
			}
		} catch (NumberFormatException e) {
			logger.error("Incorrect value for the individual address " + value, e);
			throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
		}
	}

	public String getConfigurable() {
		return CONFIGURABLE;
	}

	public String getNodeName() {
		return toString();
	}

	/**
	 * Orders addresses by their 16-bit value.
	 */
	@Override
	public int compareTo(IndividualAddress other) {
		return Integer.compare(address, other.address);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IndividualAddress)) {
			return false;
		}
		return address == ((IndividualAddress) obj).address;
	}

	@Override
	public int hashCode() {
		return address;
	}

	/**
	 * @return the address area.line.device, e.g. "1.1.5"
	 */
	@Override
	public String toString() {
		return ((address >> 12) & MAX_AREA) + SEPARATOR + ((address >> 8) & MAX_LINE) + SEPARATOR + (address & MAX_DEVICE);
	}
}
