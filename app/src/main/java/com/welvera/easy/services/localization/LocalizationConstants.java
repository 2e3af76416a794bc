/*
 * Holds the event topic names for localization, localization items and visualization, plus
 * property keys, their allowed values and timer settings. Each topic is a shared prefix with a
 * suffix appended. The private constructor keeps the class from being instantiated, so everything
 * is read through the static fields.
 */
package com.welvera.easy.services.localization;

/**
 * This class manage keys for localization topic.
 */
public class LocalizationConstants {

	/**
	 * Each prefix ends with "/", so suffixes are appended directly; for example,
	 * LOCALIZATION_TOPIC_STARTED becomes "com/welvera/knxng/services/localization/STARTED".
	 */
	public static final String LOCALIZATION_TOPIC_PREFIX = "com" + "/welvera/knxng" + "/services/localization" + "/";
	public static final String VISUALIZATION_TOPIC_PREFIX = "com" + "/welvera/knxng" + "/services/visualization" + "/";

	public static final String LOCALIZATION_TOPIC_STARTED = LOCALIZATION_TOPIC_PREFIX + "STARTED";
	public static final String LOCALIZATION_TOPIC_STOPPED = LOCALIZATION_TOPIC_PREFIX + "STOPPED";
	public static final String LOCALIZATION_TOPIC_REFRESH = LOCALIZATION_TOPIC_PREFIX + "REFRESH";
	public static final String LOCALIZATION_EFFECT_TOPIC_UPDATED = LOCALIZATION_TOPIC_PREFIX + "UPDATED";

	/**
	 * The single-item prefix uses "localizationitem", which keeps ADDED, REMOVED and DETECTED
	 * apart from the localization topics above.
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_PREFIX = "com" + "/welvera/knxng" + "/services/localizationitem" + "/";
	public static final String LOCALIZATION_ITEM_TOPIC_ADDED = LOCALIZATION_ITEM_TOPIC_PREFIX + "ADDED";
	public static final String LOCALIZATION_ITEM_TOPIC_REMOVED = LOCALIZATION_ITEM_TOPIC_PREFIX + "REMOVED";
	public static final String LOCALIZATION_ITEM_TOPIC_DETECTED = LOCALIZATION_ITEM_TOPIC_PREFIX + "DETECTED";

	/**
	 * The plural "localizationitems" segment gives a REMOVED topic separate from the single-item
	 * LOCALIZATION_ITEM_TOPIC_REMOVED.
	 */
	public static final String LOCALIZATION_ITEMS_TOPIC_PREFIX = "com" + "/welvera/knxng" + "/services/localizationitems" + "/";
	public static final String LOCALIZATION_ITEMS_TOPIC_REMOVED = LOCALIZATION_ITEMS_TOPIC_PREFIX + "REMOVED";

	//Topic for error message.
	public static final String LOCALIZATION_TOPIC_ERROR = LOCALIZATION_TOPIC_PREFIX + "ERROR";

	//keys for localization item.
	public static final String LOCALIZATION_ITEM_ID = "id";
	/**
	 * These keys name entries for an item's id and type.
	 */
	public static final String LOCALIZATION_ITEM_TYPE = "type";

	//keys for localization error message.
	public static final String LOCALIZATION_ERROR_MESSAGE = "message";
	
	//keys for localization by channel.
	public static final String CHANNEL_INDEX = "channelIndex";
	/**
	 * These are the keys used when localizing by channel.
	 */
	public static final String INDIVIDUAL_ADDRESS = "individualAddress";
	
	/**
	 * This is declared as Object even though its value is a string literal, so code that needs a
	 * String must cast it or call toString.
	 */
	public static final Object LOCALIZATION_MANUAL_LOC = "manualLoc";
	public static final String LOCALIZATION_CLIENT_KEY = "clientKey";
	public static final String LOCALIZATION_REQUEST_TYPE = "localizationRequest";
	
	public static final String LOCALIZATION_SERVICE_PID = "com.welvera.easy.services.localization.impl.LocalizationManagerImpl";
	
	/**
	 * Each property name is followed by its allowed values: the profile property takes FEC or SEC,
	 * and the media property takes RF or TP.
	 */
	public static final String PROP_PROFILE_TYPE = "Profile";

	public static final String PROP_PROFILE_FEC = "FEC";
	public static final String PROP_PROFILE_SEC = "SEC";
	
	public static final String LOCALIZATION_EFFECT_PHYSIC_ON = "on";
	public static final String LOCALIZATION_EFFECT_PHYSIC_OFF = "off";

	public static final String PROP_MEDIA_TYPE = "propertyMedia";
	public static final String PROP_MEDIA_RF = "RF";
	public static final String PROP_MEDIA_TP = "TP";
	
	public static final int TIMER_REFRESH_LOCALIZATION_MODE = 2;
	public static final int TIMER_STOP_LOCALIZATION_MODE = 3;
	public static final int TIMER_REFRESH_TIME = 30000; //30 sec
	/**
	 * Both timer values are in milliseconds, and the keep time is twice the refresh time.
	 */
	public static final int TIMER_KEEP_TIME = 60000; //60 sec
	
	
	/**
	 * These sit under the localization prefix, giving
	 * "com/welvera/knxng/services/localization/visualization/STARTED", not under the visualization
	 * prefix.
	 */
	public static final String LOCALIZATION_AND_VISUALIZATION_TOPIC_STARTED = LOCALIZATION_TOPIC_PREFIX + "visualization/STARTED";
	public static final String LOCALIZATION_AND_VISUALIZATION_TOPIC_STOPPED = LOCALIZATION_TOPIC_PREFIX + "visualization/STOPPED";	
	
	/**
	 * Unlike the STARTED and STOPPED topics above, these use the visualization prefix, giving
	 * "com/welvera/knxng/services/visualization/ADDED".
	 */
	public static final String VISUALIZATION_ITEM_ADDED = VISUALIZATION_TOPIC_PREFIX + "ADDED";
	public static final String VISUALIZATION_ITEM_DELETED = VISUALIZATION_TOPIC_PREFIX + "DELETED";
	
	/**
	 * The value is all lower case ("channelid") and is a different key from CHANNEL_INDEX.
	 */
	public static final String VISUALIZATION_ITEM_ID = "channelid";
	
	

    /**
     * Private constructor.
     */
    private LocalizationConstants() {

    }
}
