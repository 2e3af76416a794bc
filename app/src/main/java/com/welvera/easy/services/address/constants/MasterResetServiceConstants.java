/*
 * String keys and values for product properties, the restart timeout setting, and result map
 * entries. Each property key (Profile, Media) is followed by its allowed values.
 */
package com.welvera.easy.services.address.constants;

public class MasterResetServiceConstants {
	
	private MasterResetServiceConstants() {
	}

	public static final String PROP_PROFILE_TYPE = "Profile";
	public static final String PROP_PROFILE_FEC = "FEC";
	public static final String PROP_PROFILE_SEC = "SEC";
	public static final String PROP_MEDIA_TYPE = "Media";
	public static final String PROP_MEDIA_RF = "RF";
	public static final String PROP_MEDIA_TP = "TP";
	
	public static final String RESTART_TIMEOUT_TIME = "restart.timeout";
	public static final String RESTART_TIMEOUT_TIME_DESC = "Product restart timeout, in seconds";
	/**
	 * 20 * 1000 gives 20000, counted in milliseconds.
	 */
	public static final int RESTART_TIMEOUT_TIME_DEFAULT_VALUE = 20 * 1000; // in ms

	/**
	 * Map keys for the pin code, for the flag raised when more than one pin code is seen, and for
	 * the DoA response.
	 */
	public static final String PIN_CODE = "PinCode";
	public static final String MORE_THAN_ONE_CODEPIN_DETECTED = "MoreThanOneCodePinDetected";
	public static final String DOA_RESPONSE = "DoAResponse";

}
