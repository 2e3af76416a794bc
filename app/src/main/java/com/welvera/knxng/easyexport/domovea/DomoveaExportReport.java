/*
 * Extends the generic export report with the domovea export mode and the generated file name. The
 * three constructors differ only in whether they pass error and exportRequired to the superclass.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportReport;
import com.welvera.knxng.services.easyexport.ExportStatus;

import org.joda.time.DateTime;

public class DomoveaExportReport extends ExportReport {
    /**
     * Package-private with no setters, so only code in this package can change them after
     * construction.
     */
    ExportMode exportMode;
    String fileName;

    public DomoveaExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, Boolean exportRequired, ExportMode exportMode, String fileName) {
        super(date, status, nbGeneratedDevices, nbGeneratedGroups, exportRequired);
        this.exportMode = exportMode;
        this.fileName = fileName;

    }

    public DomoveaExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, ExportError error, Boolean exportRequired, ExportMode exportMode, String fileName) {
        super(date, status, nbGeneratedDevices, nbGeneratedGroups, error, exportRequired);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    /**
     * Passes neither error nor exportRequired; those come from the superclass constructor.
     */
    public DomoveaExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, ExportMode exportMode, String fileName) {
        super(date, status, nbGeneratedDevices, nbGeneratedGroups);
        this.exportMode = exportMode;
        this.fileName = fileName;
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
}
