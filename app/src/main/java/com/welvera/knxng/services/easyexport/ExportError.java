package com.welvera.knxng.services.easyexport;

/**
 * The error of an export. Its int value is what is stored, sent in the export events and shown by
 * the REST API.
 */
public enum ExportError {
    /**
     * No error.
     */
    NONE(0),
    /**
     * The export would create more devices than allowed.
     */
    MAXDEVICESREACHED(1),
    /**
     * The export would create more groups than allowed.
     */
    MAXGROUPSREACHED(2),
    /**
     * A channel is not known by the export.
     */
    UNKNOWNCHANNEL(3),
    /**
     * The receiving server is already handling a configuration.
     */
    ALREADY_PENDING(4),
    /**
     * The receiving server rejected the export file.
     */
    BAD_XML(5),
    /**
     * Any other error.
     */
    UNKNOWNERROR(6);

    private final int intValue;

    ExportError(int intValue) {
        this.intValue = intValue;
    }

    /**
     * get the int value of the error.
     * @return the int value.
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * get the ExportError enum from its int value.
     * @param intValue the int value of the desired error.
     * @return the error, or null when no error has this value.
     */
    public static ExportError getEnum(int intValue) {
        for (ExportError error : ExportError.values()) {
            if (error.getIntValue() == intValue) {
                return error;
            }
        }
        return null;
    }
}
