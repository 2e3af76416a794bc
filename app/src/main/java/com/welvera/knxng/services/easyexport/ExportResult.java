package com.welvera.knxng.services.easyexport;

import org.joda.time.DateTime;

/**
 * The answer to an export request: when it started and how it ended.
 */
public class ExportResult {

    protected DateTime dateTime;
    protected ExportStatus status;
    protected ExportError error;
    protected Boolean exportRequired;

    /**
     * The error is NONE.
     */
    public ExportResult(DateTime dateTime, ExportStatus status, Boolean exportRequired) {
        this(dateTime, status, ExportError.NONE, exportRequired);
    }

    public ExportResult(DateTime dateTime, ExportStatus status, ExportError error, Boolean exportRequired) {
        this.dateTime = dateTime;
        this.status = status;
        this.error = error;
        this.exportRequired = exportRequired;
    }

    /**
     * The error is NONE and no new export is required.
     */
    public ExportResult(DateTime dateTime, ExportStatus status) {
        this(dateTime, status, ExportError.NONE, Boolean.FALSE);
    }

    /**
     * @return the status of the export.
     */
    public ExportStatus getStatus() {
        return status;
    }
}
