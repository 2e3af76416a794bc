/*
 * Defines the keys and request names for RF product handling. Field keys cover serial number,
 * individual address, coupler, pincode, product and repeater. Names follow for discovery,
 * programming mode, addressing, reset, relearn and translation loading requests and workflows.
 * Values are plain strings held in a class whose private constructor prevents instances.
 */
package com.welvera.easy.services.product.requestresponse;

public class RfRequestConstants {

    /**
     * These two keys use the same capitalised strings as IndividualAddressRequestConstants, so
     * they match the same fields.
     */
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String INDIVIDUAL_ADDRESS = "IndividualAddress";
    public static final String COUPLER = "coupler";
    public static final String COUPLER_CONFIGURATION = "couplerConfiguration";
    public static final String PINCODE = "pincode";
    public static final String PRODUCT = "product";
    public static final String REPEATER = "repeater";
    public static final String COUPLER_DISCOVER = "couplerDiscover";

    /**
     * Discovery is split into a launch request and a separate results request, each with its own
     * name.
     */
    public static final String LAUNCH_RF_DISCOVERY = "discoverRfProducts";
    public static final String READ_RF_DISCOVERY_RESULTS_AND_CONFIGURE_PIN_CODE = "readRfResults";
    public static final String SET_RF_PRODUCTS_IN_PROG_MODE = "setRfProductsInProgMode";
    public static final String WRITE_INDIVIDUAL_ADDRESS = "writeRfIndividualAddress";
    public static final String WRITE_DOMAIN_ADDRESS = "readRfDomainAddress";
    public static final String SET_PRODUCT_MODE_TX100 = "setProductModeTX100";
    /**
     * Turning addressing on and off are two separate request names rather than one request with a
     * flag.
     */
    public static final String SET_COUPLER_ADDRESSING_ON = "setCouplerAddressingOn";
    public static final String SET_COUPLER_ADDRESSING_OFF = "setCouplerAddressingOff";
    public static final String RF_CHECK_PRODUCT_RESET = "readIABySN";
    public static final String READ_RF_CODE_PIN = "readRfCodePin";
    public static final String WRAP_UP_RF_RESET = "wrapUpRfReset";
    public static final String RESET_RF_UNKNOWN_PRODUCTS = "resetUnknownRfProducts";
    public static final String READ_DOA_RECORD = "getProductToReset";
    public static final String INDIVIDUAL_ADDRESS_RF_AVAILABLE = "individualAddressRfAvailable";
    public static final String RF_CHECK_RESET_WORKFLOW = "rfCheckReset";
    public static final String RF_PINCODE_DA_IA_WORKFLOW = "rfPincodeDaIa";
    public static final String RF_RESET_WORKFLOW = "rfResetWorkflow";
    public static final String RF_RESET_FOR_PRODUCT_DOWNLOAD = "rfResetForProductDownload";
    /**
     * Relearn has its own launch and read-results pair, parallel to the discovery pair above.
     */
    public static final String LAUNCH_RF_RELEARN = "relearnRfProducts";
    public static final String READ_RF_RELEARN_RESULTS = "readRfRelearnResults";
    public static final String SET_PIN_CODE = "setPinCode";
    public static final String READ_SERIALNUMBER = "rfReadSerialNumber";
    public static final String RF_READ_REPEATER = "rfRelearnRepeater";
    public static final String LOAD_TRANSLATIONS = "rfLoadCouplerTranslations";
    public static final String CONVERT_TO_READY = "rfConvertToReady";
    
    
    private RfRequestConstants() {
        
    }
}
