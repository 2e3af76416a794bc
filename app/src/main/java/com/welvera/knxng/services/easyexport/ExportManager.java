package com.welvera.knxng.services.easyexport;

import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.util.Map;

/**
 * The export service: exports the current installation and keeps the report and the file of the
 * last export.
 */
public interface ExportManager {

    /**
     * Exports the current installation.
     * @param parameters the export parameters (export mode, host, port, language...); the manager
     *        may add entries to it.
     * @return the result of the export.
     * @throws EasyExportException when the export fails.
     */
    ExportResult export(Map<String, String> parameters) throws EasyExportException;

    /**
     * Forgets the last export and resets the export state, telling the listeners.
     */
    void clean();

    /**
     * @return the report of the last export, or null when there is none.
     */
    ExportReport getReport();

    /**
     * @return the file of the last export, empty when there is none.
     */
    byte[] getExportFile();

    /**
     * Forgets the data of the last export, e.g. when the installation changes.
     */
    void clearData();
}
