package com.welvera.knxng.services.easyexport.exception;

import com.welvera.knxng.services.easyexport.ExportError;

/**
 * Thrown when an export fails. It may carry the export error that explains the failure.
 */
public class EasyExportException extends Exception {

    private static final long serialVersionUID = 3217654489201157231L;

    private final ExportError error;

    /**
     * No export error is given.
     */
    public EasyExportException(String message) {
        super(message);
        this.error = null;
    }

    public EasyExportException(String message, ExportError error) {
        super(message);
        this.error = error;
    }

    /**
     * No export error is given.
     */
    public EasyExportException(String message, Throwable cause) {
        super(message, cause);
        this.error = null;
    }

    /**
     * @return the export error, or null when none was given.
     */
    public ExportError getError() {
        return error;
    }
}
