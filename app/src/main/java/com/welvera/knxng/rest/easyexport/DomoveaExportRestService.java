/*
 * Declares the REST operations for the domovea export: reading the current export state and
 * report, clearing export data, starting a manual, USB or automatic export, and fetching the last
 * export file.
 */
package com.welvera.knxng.rest.easyexport;

import com.welvera.knxng.rest.easyexport.dto.DomoveaExport;
import com.welvera.knxng.rest.easyexport.dto.DomoveaExportParameters;
import com.welvera.knxng.rest.easyexport.dto.DomoveaReport;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import javax.ws.rs.core.Response;

public interface DomoveaExportRestService {

	DomoveaExport getExport();

	void clearExportData();

	Response startManualExport(String language) throws EasyExportException;

	void startUsbExport(String language) throws EasyExportException;

	void startAutomaticExport(DomoveaExportParameters parameters) throws EasyExportException;

	DomoveaReport getReport();

	Response getLastExportFile();

}
