/*
 * Holds the string keys and request names used by individual address requests and answers, with a
 * private constructor so the class serves only as a constant holder.
 */
package com.welvera.easy.services.product.requestresponse;

public class IndividualAddressRequestConstants {
    
    public static final String SERIAL_NUMBER = "SerialNumber";
    
    public static final String INDIVIDUAL_ADDRESS = "IndividualAddress";
    
    /**
     * a non utilized IA (as returned by availableIndividual request)
     */
    public static final String ADDRESS_AVAILABLE = "AddressAvailable";
   
    /**
     * The REQUEST_ values name requests, while the keys above name fields inside a request or
     * answer; keys are compared exactly, so capitalisation matters.
     */
    public static final String REQUEST_WRITE_INDIVIDUAL_ADDRESS = "writeIndividualAddress";
    public static final String REQUEST_AVAILABLE_INDIVIDUAL_ADDRESS = "availableIndividualAddress";
    public static final String REQUEST_WRITE_ADDRESS_PROG_MODE = "writeAddressProgMode";
    public static final String REQUEST_READ_ADDRESSES_PROG_MODE = "readAddressesProgMode";
    public static final String REQUEST_CHECK_AND_WRITE_INDIVIDUAL_ADDRESS = "checkAndWriteAddress";

    private IndividualAddressRequestConstants(){}    
    
}
