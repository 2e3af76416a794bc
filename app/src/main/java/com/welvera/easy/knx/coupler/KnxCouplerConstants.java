/*
 * Shared constants for the coupler: event topics built by appending fixed suffixes to one base
 * topic, event and property key names, request type names, wait values and timer ids. Every member
 * is static, and the private constructor keeps the class from being instantiated.
 */
package com.welvera.easy.knx.coupler;

import com.welvera.easy.common.SerialNumber;

public class KnxCouplerConstants
{
	/**
	 * Suffixes appended to COUPLER_TOPIC. For example, COUPLER_FOUND_TOPIC is
	 * "com/welvera/knxng/services/coupler/FOUND".
	 */
	private static final String CONFLICT = "/CONFLICT";
	private static final String FOUND = "/FOUND";
	private static final String TRANSLATIONS_LOADED = "/TRANSLATIONS_LOADED";
	private static final String TRANSLATIONS_FAILED = "/TRANSLATIONS_FAILED";
	private static final String REPLACED = "/REPLACED";

	private KnxCouplerConstants() {
		// Nothing to do
	}

	public static final SerialNumber DEFAULT_SERIAL_NUMBER = new SerialNumber("0123456789AB");
	public static final String COUPLER_TOPIC = "com/welvera/knxng/services/coupler";
	/**
	 * Each topic is a compile-time constant joined from COUPLER_TOPIC and a suffix, so changing
	 * COUPLER_TOPIC moves all five topics together.
	 */
	public static final String COUPLER_FOUND_TOPIC = COUPLER_TOPIC + FOUND;
	public static final String COUPLER_CONFLICT_TOPIC = COUPLER_TOPIC + CONFLICT;
	public static final String TRANSLATIONS_LOADED_TOPIC = COUPLER_TOPIC + TRANSLATIONS_LOADED;
	public static final String TRANSLATIONS_FAILED_TOPIC = COUPLER_TOPIC + TRANSLATIONS_FAILED;
	public static final String COUPLER_REPLACED_TOPIC = COUPLER_TOPIC + REPLACED;

	public static final String COUPLER_AVAILABLE_CHANGED = "couplerAvailableChanged";

	public static final String RESET_FACTORY_COUPLER_START = "resetFactoryCouplerStart";
	public static final String RESET_FACTORY_COUPLER_DONE = "resetFactoryCouplerDone";
	public static final String RESET_FACTORY_COUPLER_FAIL = "resetFactoryCouplerFail";

	public static final String COUPLER_CONFLICT_CAUSE = "cause";
	public static final String OLD_SERIAL_NUMBER = "oldSerialNumber";
	public static final String NEW_SERIAL_NUMBER = "newSerialNumber";

	public static final String COUPLER_STATUS = "couplerStatus";
	/**
	 * These three names match the literals passed to withType in CouplerRequestFactory, which does
	 * not reference these constants, so both places must change together.
	 */
	public static final String DISCOVER_COUPLER_REQUEST = "discoverCoupler";
	public static final String RELEARN_CONFIGURATION_COUPLER_REQUEST = "relearnConfigurationCoupler";
	public static final String WRITE_COUPLER_REQUEST = "writeCoupler";

	public static final long REARM_WAIT_AFTER_EVENT = 1000;

	/**
	 * Property keys under which CouplerRequestFactory stores the coupler address and serial number
	 * on a relearn request.
	 */
	public static final String COUPLER_ADRESS = "couplerAddress";
	public static final String COUPLER_CONFIGURATION = "couplerConfiguration";
	public static final String TRANSLATIONS = "translations";
	public static final String COUPLER_SERIAL_NUMBER = "couplerSerialNumber";

	public static final long WATCH_COUPLER_WAIT_TIME = 30000L;

	/**
	 * The two ids have distinct values, 1 and 0, which keep the two timers apart wherever they are
	 * identified by id.
	 */
	public static final int PERIODIC_COUPLER_DISCOVERY_TIMER_ID = 1;
	public static final int END_OF_DISCOVERY_TIMER_ID = 0;
	public static final String EVENT_COUPLER_IGNORED = "couplerIgnored";
	public static final String EVENT_COUPLER_NOT_RESOLVED = "couplerNotResolved";

}
