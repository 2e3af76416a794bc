package com.welvera.easy.address;

/**
 * The ranges of group addresses that GroupAddressRepository hands out, each by its bounds
 * (included). They stay clear of the fixed addresses used elsewhere: 1024 plus the offset of a
 * default link, the localization addresses 24/0/0 to 24/0/255 (0xC000 to 0xC0FF) and the
 * automatic links 30/0/0 to 30/0/255 (0xF000 to 0xF0FF).
 */
public final class GroupAddressConstants {

	private GroupAddressConstants() {
	}

	/**
	 * TP links of an installation in easy mode: 1/0/0 to 7/7/255.
	 */
	public static final int LOWER_BOUND_TP_EASY_MODE = 0x0800;

	public static final int UPPER_BOUND_TP_EASY_MODE = 0x3FFF;

	/**
	 * RF links of an installation in easy mode: 8/0/0 to 14/7/255.
	 */
	public static final int LOWER_BOUND_RF_EASY_MODE = 0x4000;

	public static final int UPPER_BOUND_RF_EASY_MODE = 0x77FF;

	/**
	 * TP links of an installation in ETS mode: 15/0/0 to 15/3/255.
	 */
	public static final int LOWER_BOUND_TP_ETS_MODE = 0x7800;

	public static final int UPPER_BOUND_TP_ETS_MODE = 0x7BFF;

	/**
	 * RF links of an installation in ETS mode: 15/4/0 to 15/7/255.
	 */
	public static final int LOWER_BOUND_RF_ETS_MODE = 0x7C00;

	public static final int UPPER_BOUND_RF_ETS_MODE = 0x7FFF;

	/**
	 * Supervision addresses: 26/0/0 to 26/7/255.
	 */
	public static final int LOWER_BOUND_SUPERVISION = 0xD000;

	public static final int UPPER_BOUND_SUPERVISION = 0xD7FF;

	/**
	 * The filter word of a coupler that filters on no serial number: 6 zero bytes. Callers must
	 * not write into it.
	 */
	public static final byte[] EMPTY_SERIAL_NUMBER = new byte[6];
}
