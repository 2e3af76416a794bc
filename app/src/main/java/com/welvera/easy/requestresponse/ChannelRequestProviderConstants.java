/*
 * Defines the property-map keys through which requests and responses for ChannelRequestProvider
 * pass their inputs and results, so that senders and handlers use the same strings.
 */
package com.welvera.easy.requestresponse;

public class ChannelRequestProviderConstants {

	private ChannelRequestProviderConstants(){}
	
	public static final String INDIVIDUAL_ADDRESS = "individualAddress";
	public static final String PARAMETER = "parameter";
	/**
	 * The localization channel object is stored under the plain key "channel".
	 */
	public static final String LOCALIZATION_CHANNEL = "channel";
	public static final String GROUP_ADDRESS = "groupAddress";
	public static final String CHANNEL_PARAMETERS = "channel.params";
	public static final String OBJECT_INDEX = "objectIndex";
	public static final String CHANNEL_ID = "channelId";
	public static final String CHANNEL_INDEX = "channelIndex";
	public static final String PRODUCT_PROFILE="productProfile";
	public static final String DATAPOINTS_LIST="dataPointsList";
	public static final String OFFSET = "offset";
	/**
	 * Optional Boolean flag; when true, the default value and size keys below become required.
	 */
	public static final String PRIVATE_PARAMETER = "isPrivateParameter";
	public static final String PRIVATE_PARAMETER_DEFAULT_VALUE = "privateParameterDefaultValue";
	public static final String PRIVATE_PARAMETER_SIZE = "privateParameterSize";
	public static final String CHANNEL_LABELS = "channelLabels";
	public static final String PROPERTY_ID = "propertyId";
	public static final String COUNT = "count";
	public static final String START_INDEX = "startIndex";
	public static final String DATA = "data";
}
