/*
 * Holds the string keys and topic names shared by the channel code: event topics built by
 * appending an action word to a fixed prefix, map keys for channel, data point, functional block
 * and parameter maps, and a few media, profile and sub-unit values. DataPoint.toMap and fromMap
 * read and write their entries under the DATAPOINT_ keys, DataPoint.getConfigurable returns
 * CHANNEL_CONFIGURABLE_TYPE, and GenericChannel starts its sub-unit at CHANNEL_DEFAULT_SUBUNIT.
 * Because the keys are plain strings, changing a value means maps written under the old key are no
 * longer found by readers using the new one.
 */
package com.welvera.easy.channel;

public class ChannelConstants {

    // topics constants
    public static final String CHANNEL_TOPIC_PREFIX = "com/welvera/knxng/services/channel/ChannelEvent/";
    /**
     * The five topics from here on share this prefix and differ only in the last segment, so this
     * one reads com/welvera/knxng/services/channel/ChannelEvent/ADDED.
     */
    public static final String CHANNEL_ADDED_TOPIC = CHANNEL_TOPIC_PREFIX + "ADDED";
    public static final String CHANNEL_REMOVED_TOPIC = CHANNEL_TOPIC_PREFIX + "REMOVED";
    public static final String CHANNEL_UPDATED_TOPIC = CHANNEL_TOPIC_PREFIX + "UPDATED";
    public static final String UPDATE_CHANNEL_FUNCTION = CHANNEL_TOPIC_PREFIX + "UPDATEFUNCTION";
    public static final String CHANNEL_FUNCTION_UPDATED = CHANNEL_TOPIC_PREFIX + "FUNCTIONUPDATED";

    /**
     * The plural channels segment keeps these topics apart from the single-channel ones above:
     * neither prefix, slash included, is a prefix of the other.
     */
    public static final String CHANNELS_TOPIC_PREFIX = "com/welvera/knxng/services/channels/ChannelEvent/";
    public static final String CHANNELS_ADDED_TOPIC = CHANNELS_TOPIC_PREFIX + "ADDED";
    public static final String CHANNELS_CREATED_TOPIC = CHANNELS_TOPIC_PREFIX + "CREATED";

    // entities constants
    public static final String CHANNEL_ID = "channel.id";
    public static final String EVENT_PARAM_CHANNELS = "channels";

    // Channel Map Constants
    public static final String CHANNEL_CATALOG_REF = "channeltype";
    /**
     * DataPoint.getConfigurable returns this value too, so data points report the same
     * configurable type as channels.
     */
    public static final String CHANNEL_CONFIGURABLE_TYPE = "Channels";
	/**
	 * Most channel keys start with a capital letter, while the data point and parameter keys are
	 * camel case or lower case; map lookups are case-sensitive, so Name and name are different
	 * entries.
	 */
	public static final String CHANNEL_AJS = "Ajs";
	public static final String CHANNEL_BASEOFFSET = "BaseOffSet";
	public static final String CHANNEL_CATEGORY = "Category";
	public static final String CHANNEL_CONTEXT = "Context";
	public static final String CHANNEL_DESCRIPTION = "Description";
	public static final String CHANNEL_INDEX = "Index";
	public static final String CHANNEL_ISINPUT = "IsInput";
	public static final String CHANNEL_ISOUTPUT = "IsOutput";
	public static final String CHANNEL_LANDMARK = "Landmark";
	public static final String CHANNEL_LOCATION = "Location";
	public static final String CHANNEL_NAME = "Name";
	public static final String CHANNEL_STATE = "State";
	public static final String CHANNEL_USE = "Use";
	public static final String CHANNEL_CREATEDATE = "createDate";
    public static final String CHANNEL_SELECTED_FUNCTION = "SelectedFunction";
    public static final String CHANNEL_DEVICE = "isDevice";
    public static final String LINKABLE_CHANNEL = "linkableChannel";
    public static final String CHANNEL_FPL = "isFpl";
    public static final String CHANNEL_SENSOR = "isSensor";
    public static final String CHANNEL_EXPORTABLE = "isExportable";
    public static final String CHANNEL_SUPERVISABLE = "isSupervisable";
    /**
     * Same string as PARAMETER_OBJECT_INDEX, so the two constants address one entry when used on
     * the same map.
     */
    public static final String CHANNEL_OBJECTINDEX = "objectIndex";
    public static final String CHANNEL_BATTERY = "isBattery";
    public static final String CHANNEL_LEDCONTROL = "isLedcontrol";
    public static final String CHANNEL_MASTERSLAVE = "isMasterslave";
    public static final String CHANNEL_INFRARED = "isInfrared";
    public static final String CHANNEL_LOGICAL = "isLogical";
    public static final String CHANNEL_PICTURE = "Icon";

    // Data point Map Constants
    public static final String DATAPOINT_CONFIGURABLE = "datapoints";
    /**
     * Same string as PARAMETER_NAME; DataPoint.toMap stores the data point name under it.
     */
    public static final String DATAPOINT_NAME = "name";
    public static final String DATAPOINT_INPUT = "input";
    public static final String DATAPOINT_OUTPUT = "output";
    /**
     * The one key DataPoint.isValidProperties requires: a map without an Integer here is rejected
     * by fromMap.
     */
    public static final String DATAPOINT_DPTNUMBER = "aDPTNumber";
    public static final String DATAPOINT_INPUT_FLAG = "I";
	public static final String DATAPOINT_OUTPUT_FLAG = "O";
	public static final String DATAPOINT_SUPERVISABLE = "supervisable";
	public static final String DATAPOINT_CATALOG_ID = "catalogId";

	// Functional Block Map Constants
	public static final String CHANNEL_FUNCTIONS = "FunctionalBlocks";
	public static final String FUNCTIONALBLOCK_PARAMETERS = "parameters";
	public static final String FUNCTIONALBLOCK_LINKPROPERTY = "linkProperty";
	/**
	 * Under this key DataPoint.toMap nests a map from each group address number, written as
	 * decimal text, to that address's own map.
	 */
	public static final String DATAPOINT_GROUPADDRESS = "groupAddresses";
	public static final String DATAPOINT_SERIALNUMBER_GROUPADDRESS = "serialNumberGroupAddresse";

    // Parameter topics constants
    public static final String PARAMETER_TOPIC_PREFIX = "com/welvera/knxng/services/channelparameter/ChannelParameterEvent/";

    // Functionalblock Map Constants
    public static final String PARAMETER_CONFIGURABLE = "Parameters";


	// Parameter Map Constants
	public static final String PARAMETER_BIT_OFFSET = "bitOffset";
	public static final String PARAMETER_NAME = "name";
	public static final String PARAMETER_NAME_REF = "nameRef";
	public static final String PARAMETER_OBJECT_INDEX = "objectIndex";
	public static final String PARAMETER_PROPERTY_ID = "propertyId";
	public static final String PARAMETER_START_INDEX = "startIndex";
	public static final String PARAMETER_STATE = "state";
	public static final String PARAMETER_VALUE = "value";
	public static final String PARAMETER_ID = "id";
	public static final String PARAMETER_CONTAINER_SIZE = "parameterContainerSize";
	public static final String PARAMETER_RESTART_TYPE = "restartType";
	/**
	 * Concatenates PARAMETER_TOPIC_PREFIX, giving a topic that ends in
	 * /ChannelParameterEvent/UPDATED.
	 */
	public static final String PARAMETER_UPDATED_TOPIC = PARAMETER_TOPIC_PREFIX + "UPDATED";
	public static final String PARAMETER_MAMC = "mamc";
	public static final String PARAMETER_PRIVATE = "isPrivate";
	public static final String PARAMETER_SIZE = "size";
    public static final String FUNCTION_PARAMETER_TYPE = "PART_Adaptive_Selection";

    // Mob Constants
    public static final String CHANNEL_PARAMETERS_ID = "channel.parameters.id";
    public static final String CHANNEL_PRODUCT_INDIVIDUAL_ADDRESS_FILTER = "channelProductIndividualAddressFilter";
    public static final String CHANNEL_CATALOG_REFERENCE = "channelCatalogReference";

    /**
     * Private, so the class only serves as a holder of constants and cannot be instantiated from
     * outside.
     */
    private ChannelConstants() {

	}

	/**
	 * Boxed Integer values: compare them with equals rather than ==, since == on Integer objects
	 * tests identity.
	 */
	public static final Integer CHANNEL_UNDEFINED_SUBUNIT = -1;
	/**
	 * GenericChannel assigns this to a new channel's sub-unit.
	 */
	public static final Integer CHANNEL_DEFAULT_SUBUNIT = 1;
	public static final String CHANNEL_SUBUNIT = "SubUnit";
	public static final String CHANNEL_SUBUNIT_CATALOG_PARAMETER = "catalog.parameter.SubUnit";
	
	public static final String CHANNEL_INSTANCE = "channelInstance";
	
	
	public static final String DATAPOINT_ID = "datapoint.id";
	public static final String PROP_MEDIA_TYPE = "propertyMedia";
	public static final String PROP_MEDIA_RF = "RF";
	public static final String PROP_MEDIA_TP = "TP";
	public static final String PROP_PROFILE_TYPE = "propertyProfile";
	public static final String PROP_PROFILE_SEC = "SEC";
	public static final String PROP_PROFILE_FEC = "FEC";
	public static final String CHANNEL_GENERIC = "isGenericChannel";

    public static final String CHANNEL_INPUT_OR_OUTPUT_OR_DEVICE = "isInputOrOutputOrDevice";

}
