package com.welvera.knxng.services.easyexport;

/**
 * The state of an export. The name of a constant is the last part of the topic of the export
 * events ("com/welvera/services/export/ExportEvent/DONE"), and its int value is what is stored and
 * what the REST API shows.
 */
public enum ExportStatus {
    /**
     * No export has run since the last reset.
     */
    IDLE(0),
    /**
     * An export is running.
     */
    RUNNING(1),
    /**
     * The last export ended well.
     */
    DONE(2),
    /**
     * The last export failed.
     */
    FAILED(3);

    private final int intValue;

    ExportStatus(int intValue) {
        this.intValue = intValue;
    }

    /**
     * get the int value of the status.
     * @return the int value.
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * get the ExportStatus enum from its int value.
     * @param intValue the int value of the desired status.
     * @return the status, or null when no status has this value.
     */
    public static ExportStatus getEnum(int intValue) {
        for (ExportStatus status : ExportStatus.values()) {
            if (status.getIntValue() == intValue) {
                return status;
            }
        }
        return null;
    }
}
