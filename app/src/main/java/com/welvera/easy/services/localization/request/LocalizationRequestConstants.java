/*
 * Holds the string constants for localization requests: the type names that
 * LocalizationRequestFactory passes to withType, and the property keys under which it stores
 * request payloads.
 */
package com.welvera.easy.services.localization.request;

/**
 * All the localization request types public constants.
 */
public class LocalizationRequestConstants {

    private LocalizationRequestConstants() { }

    /**
     * Type names for the mode requests, which the factory builds with no payload properties.
     */
    public static final String LOCALIZATION_MODE_START = "startLocalizationMode";
    public static final String LOCALIZATION_MODE_STOP = "stopLocalizationMode";
    public static final String LOCALIZATION_MODE_REFRESH = "refreshLocalizationMode";

    public static final String LOCALIZATION_ADD_ITEM = "addLocalizationItem";
    public static final String LOCALIZATION_REMOVE_ITEM = "removeLocalizationItem";
    public static final String LOCALIZATION_REMOVE_ITEMS = "removeLocalizationItems";
    public static final String LOCALIZATION_CHANGE_EFFECT_OF_ITEM = "removePhysicalEffectFromItems";

    /**
     * Type of the outer group-address write request; the three types below are used only for its
     * inner requests.
     */
    public static final String WRITE_LOCALIZATION_MODE_GROUP_ADDRESS = "writeLocalizationGroupAddresses";
    public static final String WRITE_CHANNEL_ACTIVATION_PERSO_GROUP_ADDRESS = "writeChannelActivationPersoGroupAddress";
    public static final String WRITE_LOCALIZATION_MODE_PERSO_GROUP_ADDRESS = "writeLocalizationModePersoGroupAddress";
    public static final String WRITE_CHANNEL_ACTIVATION_GROUP_ADDRESS = "writeChannelActivationGroupAddress";


    /**
     * Keys for the properties that the factory stores on item requests; ITEM and EFFECT hold
     * objects, MANUAL_LOC holds a boolean.
     */
    public static final String ITEM = "item";
    public static final String ACTION = "action";

    public static final String EFFECT = "effect";
    public static final String MANUAL_LOC = "manualLoc";

    public static final String LOCALIZATION_CLIENT_KEY = "clientKey";

}
