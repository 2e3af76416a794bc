package com.welvera.easy.services.product.constants;

/**
 * Constants of the product services.
 */
public final class ProductConstants {

	/**
	 * Object type (property PID_OBJECT_TYPE of interface object 1, two bytes big-endian) of an RF
	 * product whose channels are held in one multi object: only such a product is converted to
	 * ready mode. The value is the first of the manufacturer specific object types (50000).
	 */
	public static final byte[] RF_MULTI_OBJECT_TYPE = new byte[] { (byte) 0xC3, (byte) 0x50 };

	private ProductConstants() {
	}
}
