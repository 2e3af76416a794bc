/*
 * Gathers the string names used by link requests and answers: two translation request names, field
 * keys for a link, its datapoint, group address, channel and product, and the add or remove names
 * for group addresses. All members are public static final Strings, and the private constructor
 * blocks instantiation, so they are read straight from the class.
 */
package com.welvera.easy.services.product.requestresponse;

/**
 * Constants in request / answers of the product services. 
 */
public class LinkRequestConstants {
    
    public static final String WRITE_TRANSLATION = "writeTranslation";
    public static final String REMOVE_TRANSLATION = "removeTranslation";
    
    public static final String LINK = "link";
    public static final String DATAPOINT = "datapoint";
    public static final String DATAPOINT_ID = "datapointId";
    public static final String DATAPOINT_CATALOG_ID = "datapointCatalogId";
    public static final String GROUPADDRESS = "groupAddress";
    public static final String GROUPADDRESSTYPE = "groupAddressType";
    public static final String ACTION = "linkAction";
    
    
    /**
     * Each group address add or remove variant has its own string: plain, supervision,
     * localization or default link.
     */
    public static final String ADD_GROUPADDRESS = "addGroupAddress";
    public static final String ADD_GROUPADDRESS_SUPERVISION = "addGroupAddressSupervision";
    public static final String ADD_GROUPADDRESS_LOCALIZATION = "addGroupAddressLocalization";
    public static final String REMOVE_GROUPADDRESS = "removeGroupAddress";
    public static final String REMOVE_GROUPADDRESS_SUPERVISION = "removeGroupAddressSupervision";
    public static final String REMOVE_GROUPADDRESS_DEFAULT_LINK = "removeGroupAddressDefaultLink";
    public static final String OBJECTINDEX = "objectIndex";
    /**
     * Strings are compared exactly, so "individualAddress" here is a different key from
     * "IndividualAddress" in the individual address, product and RF constants.
     */
    public static final String INDIVIDUALADDRESS = "individualAddress";
    public static final String PRODUCT_PROFILE = "productProfile";
    public static final String PROPERTY_ID = "propertyId";
    public static final String BASE_OFFSET = "baseOffset";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String PRODUCT_ID = "productId";
    public static final String CHANNEL_ID = "channelid";
    public static final String CHANNEL_MEDIA_TYPE = "mediaType";
    public static final String IS_INPUT_CHANNEL = "isInputChannel";
    public static final String IS_OUTPUT_CHANNEL = "isOutputChannel";

    /**
     * The datapoint flags spell DataPoint with a capital P in their values, unlike the DATAPOINT
     * key above.
     */
    public static final String IS_INPUT_DATAPOINT = "isInputDataPoint";
    public static final String IS_OUTPUT_DATAPOINT = "isOutputDataPoint";
    
    
    private LinkRequestConstants(){}    

}
