/*
 * Extends the generic export result with the domovea export mode and the name of the generated
 * file. The constructors choose which of error and exportRequired reach the superclass, and
 * setFileName lets the name be filled in later.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;

import org.joda.time.DateTime;

public class DomoveaExportResult extends ExportResult {
    ExportMode exportMode;
    String fileName;

    public DomoveaExportResult(DateTime dateTime, ExportStatus exportStatus, Boolean exportRequired, ExportMode exportMode, String fileName) {
        super(dateTime, exportStatus, exportRequired);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    public DomoveaExportResult(DateTime dateTime, ExportStatus exportStatus, ExportError exportError, Boolean exportRequired, ExportMode exportMode, String fileName) {
        super(dateTime, exportStatus, exportError, exportRequired);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    public DomoveaExportResult(DateTime dateTime, ExportStatus exportStatus, ExportMode exportMode, String fileName) {
        super(dateTime, exportStatus);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    /**
     * Leaves fileName null until setFileName is called.
     */
    public DomoveaExportResult(DateTime dateTime, ExportStatus exportStatus, ExportMode exportMode) {
        super(dateTime, exportStatus);
        this.exportMode = exportMode;
    }

    public ExportMode getExportMode() {
        return exportMode;
    }

    
    /**
     * @return fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * The only way to set the name after construction, used when the result was built without one.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
