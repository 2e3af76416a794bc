package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.Arrays;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * <h1>ChannelCatalogReference class</h1>
 * <h4>Channel Catalog Reference class, used to define the an unique reference to a channel of product catalog.</h4>
 * <h4>This class is built with 3 combined numbers</h4>
 * <p>First constructor : With a 6 bytes array<br>
 * Second constructor : With a 3 values int representing manufacturer code, channel code and channel version<br>
 * Third constructor : With a 12 caracters string<br>
 * It provides as an API the possibility to obtain all or parts of channel catalog reference as a byte array<br>
 * And also the possibility to get the channel reference as a 12 caracters string representation</p>
 */
public class ChannelCatalogReference {

	private static final String CHANNEL_CATALOG_REFERENCE = "Channel Catalog Reference";

	/** Channel catalog reference. */
	byte[] ccr;

	/**
	 * Instantiates a new channel catalog reference.
	 * 
	 * @param ccr
	 *            existing 6 bytes length channel catalog reference
	 */
	public ChannelCatalogReference(final byte[] ccr) {
		// Exactly 6 bytes: two each for manufacturer code, channel code and channel version.
		if ((ccr == null) || (ccr.length != 6)) {
			throw new ValidationException(CHANNEL_CATALOG_REFERENCE,
					"The array passed to the Channel Catalog Reference constructor is not a 6 bytes length array.");
		}
		// Copied so later changes to the caller's array do not change this reference.
		this.ccr = Arrays.copyOf(ccr, ccr.length);
	}

	/**
	 * Instantiates a new channel catalog reference.
	 * 
	 * @param manufacturerCode
	 *            the manufacturer code
	 * @param channelCode
	 *            the channel code
	 * @param channelVersion
	 *            the channel version
	 */
	public ChannelCatalogReference(final int manufacturerCode, final int channelCode, final int channelVersion) {
		// Each code is stored big-endian in two bytes and only its low 16 bits are kept, e.g.
		// 0x1234 gives {0x12, 0x34} and 0x12345 gives {0x23, 0x45}.
		ccr = new byte[6];
		ccr[0] = (byte) ((manufacturerCode >>> 8) & 0xFF);
		ccr[1] = (byte) (manufacturerCode & 0xFF);
		ccr[2] = (byte) ((channelCode >>> 8) & 0xFF);
		ccr[3] = (byte) (channelCode & 0xFF);
		ccr[4] = (byte) ((channelVersion >>> 8) & 0xFF);
		ccr[5] = (byte) (channelVersion & 0xFF);
	}

	/**
	 * Instantiates a new channel catalog reference.
	 * 
	 * @param string
	 *            existing 12 caracters length channel catalog reference
	 */
	public ChannelCatalogReference(final String string) {
		// Twelve hex characters give the 6 bytes, e.g. "00010002000A" gives 00 01 00 02 00 0A.
		if (string.length() != 12) {
			throw new ValidationException(CHANNEL_CATALOG_REFERENCE,
					"The string passed to the Channel Catalog Reference constructor is not a 12 caracters string.");
		}
		final byte[] result = new HexBinaryAdapter().unmarshal(string);
		this.ccr = result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();

		for (final int value : ccr) {
			// The mask undoes sign extension, so byte -1 prints "FF" rather than "FFFFFFFF".
			// Output is always upper case.
			result.append(String.format("%02X", value & 0xff));
		}

		return result.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + Arrays.hashCode(ccr);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ChannelCatalogReference)) {
			return false;
		}
		final ChannelCatalogReference other = (ChannelCatalogReference) obj;
		if (!Arrays.equals(ccr, other.ccr)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the bytes.
	 * 
	 * @return the bytes
	 */
	public byte[] getBytes() {
		// Returns the internal array, not a copy, so writing to it changes this reference's equals
		// and hashCode.
		return ccr;
	}

	/**
	 * Gets the manufacturer code.
	 * 
	 * @return the manufacturer code
	 */
	public byte[] getManufacturerCode() {
		return Arrays.copyOfRange(ccr, 0, 2);
	}

	/**
	 * Gets the channel code.
	 * 
	 * @return the channel code
	 */
	public byte[] getChannelCode() {
		return Arrays.copyOfRange(ccr, 2, 4);
	}

	/**
	 * Gets the channel version.
	 * 
	 * @return the channel version
	 */
	public byte[] getChannelVersion() {
		return Arrays.copyOfRange(ccr, 4, 6);
	}

	/**
	 * Checks if is equal without version.
	 * 
	 * @param objectToCompare the object to compare
	 * @return true, if is equal without version
	 */
	public boolean isEqualWithoutVersion(final ChannelCatalogReference objectToCompare) {
		// Compares only the first four bytes (manufacturer and channel code) and ignores the
		// version bytes.
		return (Arrays.equals(this.getManufacturerCode(), objectToCompare.getManufacturerCode()) && Arrays.equals(
				this.getChannelCode(), objectToCompare.getChannelCode()));
	}
}
