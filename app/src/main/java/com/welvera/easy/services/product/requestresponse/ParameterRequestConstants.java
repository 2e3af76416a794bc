/*
 * Lists the request names and keys for parameter reads and writes, group address reads and channel
 * label reads and writes, all as constant strings in a class with a private constructor.
 */
package com.welvera.easy.services.product.requestresponse;

public class ParameterRequestConstants {

    public static final String WRITE_PARAMETER = "writeParameter";
    public static final String READ_PARAMETER = "readParameter";
    public static final String PARAMETER = "parameter";
    /**
     * Equal to LinkRequestConstants.INDIVIDUALADDRESS, so either constant matches the same key.
     */
    public static final String INDIVIDUAL_ADDRESS = "individualAddress";
    public static final String PRODUCT_AM_WRITE_PARAMETER = "writeParameterToProductAM";
    public static final String PRODUCT_AM_READ_PARAMETER = "readParameterFromProductAM";

    public static final String READ_GROUP_ADDRESSES = "readGroupAddresses";
    
    
    public static final String WRITE_LABELS = "requestChannelWriteLabel";
    public static final String WRITE_INIT_PARAMETER_FRAME = "writeInitParameterFrames";
    public static final String READ_LABELS = "requestChannelReadLabels";
    
    
    private ParameterRequestConstants(){}    
}
