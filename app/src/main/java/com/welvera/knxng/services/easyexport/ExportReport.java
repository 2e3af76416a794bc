package com.welvera.knxng.services.easyexport;

import org.joda.time.DateTime;

/**
 * The report of the last export: when it ran, how it ended, what it produced and whether the
 * installation changed since.
 */
public class ExportReport {

    private final DateTime date;
    private final ExportStatus status;
    private final int nbGeneratedDevices;
    private final int nbGeneratedGroups;
    private final ExportError error;
    private final Boolean exportRequired;

    /**
     * The error is NONE.
     */
    public ExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, Boolean exportRequired) {
        this(date, status, nbGeneratedDevices, nbGeneratedGroups, ExportError.NONE, exportRequired);
    }

    public ExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, ExportError error,
            Boolean exportRequired) {
        this.date = date;
        this.status = status;
        this.nbGeneratedDevices = nbGeneratedDevices;
        this.nbGeneratedGroups = nbGeneratedGroups;
        this.error = error;
        this.exportRequired = exportRequired;
    }

    /**
     * The error is NONE and no new export is required.
     */
    public ExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups) {
        this(date, status, nbGeneratedDevices, nbGeneratedGroups, ExportError.NONE, Boolean.FALSE);
    }

    public DateTime getDate() {
        return date;
    }

    public ExportStatus getStatus() {
        return status;
    }

    public int getNbGeneratedDevices() {
        return nbGeneratedDevices;
    }

    public int getNbGeneratedGroups() {
        return nbGeneratedGroups;
    }

    public ExportError getError() {
        return error;
    }

    /**
     * @return true when the installation changed since this export.
     */
    public Boolean isExportRequired() {
        return exportRequired;
    }
}
