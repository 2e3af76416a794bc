/*
 * Supplies request names and field keys for product-level requests: reading DD2 data, versions and
 * serial numbers, reading and writing labels and repeater settings, plus keys for label value,
 * type and object index and for a carried error. The private constructor limits the class to
 * static use.
 */
package com.welvera.easy.services.product.requestresponse;

/**
 * Constants in product requests and responses of the product services.
 */
public class ProductRequestConstants {

    public static final String DD2 = "DD2";
    /**
     * The property 'IndividualAddress'
     */
    public static final String INDIVIDUAL_ADDRESS = "IndividualAddress";
    
    public static final String REQUEST_READ_DD2 = "readDD2";
    public static final String REQUEST_READ_VERSION = "readVersion";
    public static final String REQUEST_READ_PRODUCT_SERIAL_NUMBER = "readProductSerialNumber";
    public static final String REQUEST_READ_PRODUCT_SERIAL_NUMBERS = "readProductSerialNumbers";
    public static final String REQUEST_PRODUCT_WRITE_LABEL = "requestProductWriteLabel";
    public static final String REQUEST_PRODUCT_READ_LABEL = "requestProductReadLabel";
    public static final String REQUEST_PRODUCT_WRITE_REPEATER = "requestProductWriteRepeater";
    public static final String PRODUCT_LABEL_VALUE = "productLabelValue";
    public static final String PRODUCT_LABEL_TYPE = "productLabelType";
    public static final String PRODUCT_LABEL_OBJECT_INDEX = "productLabelObjectIndex";
    public static final String PRODUCT_ERROR_EXCEPTION = "productErrorException";
    public static final String PRODUCT_REPEATER = "productRepeater";
    
    /**
     * These plural keys are separate strings from the singular IndividualAddress key above, so
     * single and plural fields never collide.
     */
    public static final String INDIVIDUAL_ADDRESSES="IndividualAddresses";
    public static final String SERIAL_NUMBERS = "SerialNumbers";

    private ProductRequestConstants(){}
}
