package com.welvera.knxng.easyexport.domovea;

/**
 * The answer of the home automation server to a configuration sent by an automatic export. The
 * server answers a request with the int value of one of these codes.
 */
public enum DomoveaErrorCode {
    /**
     * The configuration was received.
     */
    NO_ERROR(0),
    /**
     * The server is still handling a configuration sent before.
     */
    ALREADY_PENDING(1),
    /**
     * The configuration is not a well-formed export file.
     */
    BAD_XML_FORMAT(2),
    /**
     * The server does not know the version of the export file.
     */
    UNKNOWN_XML_VERSION(3),
    /**
     * The contract id of the export file is missing or wrong.
     */
    BAD_CONTRACT_ID(4),
    /**
     * The export file uses an id twice.
     */
    ID_ALREADY_USED(5),
    /**
     * The configuration could not be sent to the server, or the server could not take it.
     */
    SEND_CONFIG_ERROR(6),
    /**
     * Any other error.
     */
    UNKNOWN_ERROR(7);

    private final int intValue;

    DomoveaErrorCode(int intValue) {
        this.intValue = intValue;
    }

    /**
     * get the int value of the code.
     * @return the int value.
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * get the DomoveaErrorCode enum from its int value.
     * @param intValue the int value of the desired code.
     * @return the code, UNKNOWN_ERROR when no code has this value.
     */
    public static DomoveaErrorCode getEnum(int intValue) {
        for (DomoveaErrorCode code : DomoveaErrorCode.values()) {
            if (code.getIntValue() == intValue) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
