package com.welvera.easy.common;

/**
 * <code>PID</code> : The Class PID define the property identifier constants
 * <br>
 */
public class PID {

    /**
     * Holder of property identifier constants. Several values are shared, so a switch on a PID
     * cannot list every name as its own case. PID_DESCRIPTION, PID_TECHNICAL_NAME, PID_LOCATION
     * and PID_RUN_STATE_CONTROL are Integer objects: compare them with equals or after unboxing,
     * since == between two Integer objects above 127 can be false.
     */
    public static final int SERIAL_NUMBER = 11;

    /**
     * Same value, 54, as PID_MAIN_LGROUPCONFIG.
     */
    public static final int PROG_MODE = 54;

    public static final int OBJECT_LINK = 63;

    /**
     * Channel_1 Parameters PID
     */
    public static final int CHANNEL_1_PARAM = 101;

    /**
     * Channel_2 Parameters PID
     */
    public static final int CHANNEL_2_PARAM = 102;

    /**
     * Channel_3 Parameters PID
     */
    public static final int CHANNEL_3_PARAM = 103;

    /**
     * Channel_4 Parameters PID
     */
    public static final int CHANNEL_4_PARAM = 104;

    /**
     * Channel_5 Parameters PID
     */
    public static final int CHANNEL_5_PARAM = 105;

    /**
     * Channel_6 Parameters PID
     */
    public static final int CHANNEL_6_PARAM = 106;

    /**
     * Channel_7 Parameters PID
     */
    public static final int CHANNEL_7_PARAM = 107;

    /**
     * Channel_8 Parameters PID
     */
    public static final int CHANNEL_8_PARAM = 108;

    /**
     * Channel_9 Parameters PID
     */
    public static final int CHANNEL_9_PARAM = 109;

    /**
     * Channel_10 Parameters PID
     */
    public static final int CHANNEL_10_PARAM = 110;

    /**
     * Channel_11 Parameters PID
     */
    public static final int CHANNEL_11_PARAM = 111;

    /**
     * Channel_12 Parameters PID
     */
    public static final int CHANNEL_12_PARAM = 112;

    /**
     * Channel_13 Parameters PID
     */
    public static final int CHANNEL_13_PARAM = 113;

    /**
     * Channel_14 Parameters PID
     */
    public static final int CHANNEL_14_PARAM = 114;

    /**
     * Channel_15 Parameters PID
     */
    public static final int CHANNEL_15_PARAM = 115;

    /**
     * Channel_16 Parameters PID
     */
    public static final int CHANNEL_16_PARAM = 116;

    /**
     * Channel_17 Parameters PID
     */
    public static final int CHANNEL_17_PARAM = 117;

    /**
     * Channel n uses 100 + n, for n from 1 to 32; e.g. channel 18 is 118.
     */
    public static final int CHANNEL_18_PARAM = 118;

    public static final int CHANNEL_19_PARAM = 119;

    public static final int CHANNEL_20_PARAM = 120;

    public static final int CHANNEL_21_PARAM = 121;

    public static final int CHANNEL_22_PARAM = 122;

    public static final int CHANNEL_23_PARAM = 123;

    public static final int CHANNEL_24_PARAM = 124;

    public static final int CHANNEL_25_PARAM = 125;

    public static final int CHANNEL_26_PARAM = 126;

    public static final int CHANNEL_27_PARAM = 127;

    public static final int CHANNEL_28_PARAM = 128;

    public static final int CHANNEL_29_PARAM = 129;

    public static final int CHANNEL_30_PARAM = 130;

    public static final int CHANNEL_31_PARAM = 131;

    public static final int CHANNEL_32_PARAM = 132;

    /**
     * RF channels follow the same pattern from 200: channel n is 200 + n, so 1 to 32 spans 201 to
     * 232. Only the two ends are named.
     */
    public static final int CHANNEL_RF_1_PARAM = 201;

    public static final int CHANNEL_RF_32_PARAM = 232;

    /**
     * Same value, 201, as CHANNEL_RF_1_PARAM.
     */
    public static final int PROD_TYPE = 201;

    public static final int PID_PRIVATE_PARAM = 253;

    public static final int PID_PARAM_VALUES = 79;

    public static final int PID_RF_GROUP_TRANSLATION = 62;

    public static final int PID_BC_MSG = 60;

    /**
     * Resource (Link media properties)
     */
    public static final int PID_MAIN_LCCONFIG = 52;

    /**
     * Resource (Link pending command, address notification)
     */
    public static final int PID_SUB_LCCONFIG = 53;

    /**
     * Non RF Group Addresses resource
     */
    public static final int PID_MAIN_LGROUPCONFIG = 54;

    /**
     * Non RF Group Addresses resource
     */
    public static final int PID_SUB_LGROUPCONFIG = 55;

    public static final int PID_PIN_CODE = 81;

    public static final int PID_PIN_CODE_RESPONSE = 86;

    public static final int PID_DOA_CMD = 70;

    public static final int PID_DOA_RESPONSE = 71;

    public static final int PID_CONFIG_TYPE = 238;

    public static final int PID_WUP_SET_SN = 83;

    public static final int PID_FACTORY_SET = 252;

    public static final int PID_PHYSICAL_EFFECT = 251;

    public static final int PID_DD_RESPONSE = 80;

    public static final int PID_RF_DOMAIN_ADDRESS = 82;

    /**
     * PID_PIN_INFO/PID_INSTALL_PINCODE
     */
    public static final int PID_PIN_INFO = 255;

    /**
     * Alias: both names carry 255, so they are the same identifier.
     */
    public static final int PID_INSTALL_PINCODE = PID_PIN_INFO;

    /**
     * ST_RC_1 : Run Control statuses of a device (1 byte, read access).
     */
    public static final Integer PID_RUN_STATE_CONTROL = 6;

    /**
     * PID_C351_MANUF_TEST.
     */
    public static final int PID_C351_MANUF_TEST = 244;

    /**
     * PID_DESCRIPTION - R (Size: 40 (byte)) - Name given to the device or an object
     */
    public static final Integer PID_DESCRIPTION = 21;

    /**
     * PID_TECHNICAL_NAME - R (Size: 20 (byte)) - KNX landmark given to the device or an object, IE: 1.1.51
     */
    public static final Integer PID_TECHNICAL_NAME = 205;

    /**
     * PID_LOCATION - R - location name
     */
    public static final Integer PID_LOCATION = 206;

    /**
     * RF Multi type
     */
    public static final int PID_RF_MULTI_TYPE = 51;

    /**
     * PID_OBJECT_TYPE
     */
    public static final int PID_OBJECT_TYPE = 1;

    /**
     * PID private constructor. <br>
     */
    private PID() {
    }

}
