package com.welvera.easy.address;

import com.welvera.easy.common.ProductCatalogReference;
import com.welvera.easy.common.ProductProfile;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.Arrays;

/**
 * <code>DD2</code> is the device descriptor of type 2 of a KNX easy device: 14 bytes.
 * <ul>
 * <li>bytes 0-4: the product catalog reference (manufacturer code on 2 bytes, device type on 2
 * bytes, application version on 1 byte);</li>
 * <li>byte 5: the two high bits give the product profile (0 for SEC, 1 for FEC), the low 6 bits
 * are kept as read;</li>
 * <li>bytes 6-13: the channel information, four blocks of 2 bytes (the 3 high bits of a block give
 * the channel count minus one, the 13 other bits the channel code), padded with zeros.</li>
 * </ul>
 */
public class DD2 {

	private static final String DD2_NAME = "DD2";

	private static final int DD2_LENGTH = 14;

	private static final int CATALOG_REFERENCE_LENGTH = 5;

	private static final int PROFILE_INDEX = 5;

	private static final int PROFILE_SHIFT = 6;

	private static final int CHANNEL_INFO_INDEX = 6;

	/**
	 * The descriptor bytes.
	 */
	private final byte[] dd2;

	/**
	 * Builds the descriptor from its 14 bytes.
	 * 
	 * @param bytes
	 *            the 14 bytes of the descriptor; the array is copied
	 */
	public DD2(byte[] bytes) {
		if (bytes == null || bytes.length != DD2_LENGTH) {
			throw new ValidationException(DD2_NAME, "The array passed to the DD2 constructor is not a " + DD2_LENGTH
					+ " bytes length array.");
		}
		this.dd2 = Arrays.copyOf(bytes, bytes.length);
	}

	/**
	 * Builds the descriptor of a product without channel information, e.g. a coupler.
	 * 
	 * @param productCatalogReference
	 *            the product catalog reference
	 * @param profile
	 *            the product profile
	 */
	public DD2(ProductCatalogReference productCatalogReference, ProductProfile profile) {
		this.dd2 = new byte[DD2_LENGTH];
		System.arraycopy(productCatalogReference.getBytes(), 0, dd2, 0, CATALOG_REFERENCE_LENGTH);
		if (profile != null) {
			dd2[PROFILE_INDEX] = (byte) ((profile.getIntValue() & 0x03) << PROFILE_SHIFT);
		}
	}

	/**
	 * @return the product catalog reference held in bytes 0 to 4
	 */
	public ProductCatalogReference getProductCatalogReference() {
		return new ProductCatalogReference(Arrays.copyOfRange(dd2, 0, CATALOG_REFERENCE_LENGTH));
	}

	/**
	 * @return the product profile, null when the profile bits give no known profile
	 */
	public ProductProfile getProfile() {
		return ProductProfile.getEnum((dd2[PROFILE_INDEX] >> PROFILE_SHIFT) & 0x03);
	}

	/**
	 * @return a copy of the 8 bytes of channel information
	 */
	public byte[] getRawChannelInfo() {
		return Arrays.copyOfRange(dd2, CHANNEL_INFO_INDEX, DD2_LENGTH);
	}

	/**
	 * @return a copy of the 14 bytes of the descriptor
	 */
	public byte[] getBytes() {
		return Arrays.copyOf(dd2, dd2.length);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(dd2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DD2)) {
			return false;
		}
		return Arrays.equals(dd2, ((DD2) obj).dd2);
	}

	/**
	 * @return the descriptor as 28 hexadecimal digits
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (byte b : dd2) {
			result.append(String.format("%02X", b & 0xFF));
		}
		return result.toString();
	}
}
