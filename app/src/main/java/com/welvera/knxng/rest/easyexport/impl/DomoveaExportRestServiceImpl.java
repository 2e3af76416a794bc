/*
 * Exposes the domovea export over JAX-RS under /v1/easy/export/domovea and passes all work to the
 * injected ExportManager. The start endpoints build a map of string parameters (an ExportMode
 * code, an optional language, and for automatic export a host and port), call export, and check
 * the returned ExportResult status. The read endpoints turn the manager's current ExportReport
 * into DTOs only when it is a DomoveaExportReport and return null otherwise. Both file endpoints
 * share getResponseExportFile, which returns the export bytes as an octet-stream attachment or
 * answers 204 when there are none.
 */
package com.welvera.knxng.rest.easyexport.impl;

import com.welvera.knxng.easyexport.domovea.DomoveaExportReport;
import com.welvera.knxng.easyexport.domovea.ExportMode;
import com.welvera.knxng.rest.easyexport.DomoveaExportRestService;
import com.welvera.knxng.rest.easyexport.dto.DomoveaExport;
import com.welvera.knxng.rest.easyexport.dto.DomoveaExportParameters;
import com.welvera.knxng.rest.easyexport.dto.DomoveaReport;
import com.welvera.knxng.services.easyexport.ExportManager;
import com.welvera.knxng.services.easyexport.ExportReport;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/easy/export/domovea")
@Component
@Service
@Property(name = "Publish", value = "true")
public class DomoveaExportRestServiceImpl implements DomoveaExportRestService {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * This download name is used when the report is not a DomoveaExportReport or has no file name
	 * of its own.
	 */
	private static final String EXPORT_FILENAME = "domovea.ezt";
	private static final String QUERY_PARAM_LANGUAGE = "language";
	/**
	 * The component runtime sets this through bindExportService; the second constructor sets it
	 * directly, outside that runtime.
	 */
	@Reference
	ExportManager exportService;

	public DomoveaExportRestServiceImpl() {
	}

	public DomoveaExportRestServiceImpl(ExportManager exportService) {
		this.exportService = exportService;	
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public DomoveaExport getExport() {
		logger.debug("DomoveaExportRestServiceImpl: GetExport");
		DomoveaExport export = null;
		ExportReport report = exportService.getReport();
		// Any other report type, null included, leaves the result null.
		if (report instanceof DomoveaExportReport) {
			// A missing mode or status becomes -1. getDate() is used without a check, so the
			// report is expected to carry a date.
			export = new DomoveaExport((((DomoveaExportReport)report).getExportMode() != null) ? ((DomoveaExportReport)report).getExportMode().getIntValue() : -1,
									   (report.getStatus() != null) ? report.getStatus().getIntValue() : -1, 
									   report.getDate().toString(), report.isExportRequired());	
		}
		return export;
	}

	@DELETE
	public void clearExportData() {
		logger.debug("DomoveaExportRestServiceImpl: clearExportData");
		exportService.clean();
	}	
	
	@POST
	@Path("/startmanual")	
	public Response startManualExport(@QueryParam(QUERY_PARAM_LANGUAGE) String language) throws EasyExportException {
		logger.debug("DomoveaExportRestServiceImpl: startManualExport");
		ExportResult result = null;
		Map<String, String> exportParams = new HashMap<>();
		// The mode is stored as its integer code in string form, because the parameter map holds
		// only strings.
		exportParams.put("ExportMode", String.valueOf(ExportMode.FILE.getIntValue()));
		// A null or empty language leaves the "language" key out of the map.
		if ((language != null) && (!language.isEmpty())) {
			exportParams.put("language", language);
		}
		result = exportService.export(exportParams);
		Response.ResponseBuilder responseBuilder;
		// Only DONE counts as success here, so a null result or any other status gives 500 with no
		// exception. A DONE export whose file is empty still gets 204 from getResponseExportFile.
		if ((result != null) && (result.getStatus() == ExportStatus.DONE)) {
			responseBuilder = getResponseExportFile();
		}
		else {
			responseBuilder = Response.serverError();
			logger.error("DomoveaExportRestServiceImpl: Error while processing domovea export to file");			
		}
		return responseBuilder.build();
	}

	@POST
	@Path("/startusb")	
	public void startUsbExport(@QueryParam(QUERY_PARAM_LANGUAGE) String language) throws EasyExportException {
		logger.debug("DomoveaExportRestServiceImpl: startUsbExport, language:{}", language);
		Map<String, String> exportParams = new HashMap<>();
		if ((language != null) && (!language.isEmpty())) {
			exportParams.put("language", language);
		}
		exportParams.put("ExportMode", String.valueOf(ExportMode.USB.getIntValue()));
		ExportResult result = exportService.export(exportParams);
		// Only a null result or FAILED is an error, so any other status, RUNNING for example,
		// returns normally.
		if ((result == null) || (result.getStatus() == ExportStatus.FAILED)) {
			logger.error("DomoveaExportRestServiceImpl: Error while processing domovea usb export.");
			throw new EasyExportException("DomoveaExportRestServiceImpl: Error while processing domovea usb export.");
		}		
	}

	@POST
	@Path("/startautomatic")	
	@Consumes(MediaType.APPLICATION_JSON)
	public void startAutomaticExport(DomoveaExportParameters parameters) throws EasyExportException {
		logger.debug("DomoveaExportRestServiceImpl: startAutomaticExport");
		// This check runs first, so the host put in the map is known to be non-null and non-empty.
		checkParameters(parameters);
		Map<String, String> exportParams = new HashMap<>();
		exportParams.put("ExportMode", String.valueOf(ExportMode.DOMOVEASERVER.getIntValue()));
		exportParams.put("ExportHost", parameters.getHostname());
		// A port of 0 or less leaves ExportPort out; for example, a body without "port" gives 0
		// and sends no port.
		if (parameters.getPort() > 0) {
			exportParams.put("ExportPort", String.valueOf(parameters.getPort()));
		}		
		if ((parameters.getLanguage() != null) && (!parameters.getLanguage().isEmpty())) {
			exportParams.put("language", parameters.getLanguage());
		}
		ExportResult result = exportService.export(exportParams);
		if ((result == null) || (result.getStatus() == ExportStatus.FAILED)) {
			logger.error("DomoveaExportRestServiceImpl: Error while processing domovea automatic export.");
			throw new EasyExportException("DomoveaExportRestServiceImpl: Error while processing domovea automatic export.");
		}
	}

	private void checkParameters(DomoveaExportParameters parameters) throws EasyExportException {
		if ((parameters == null) || (parameters.getHostname() == null) || (parameters.getHostname().isEmpty())) {
			logger.debug("DomoveaExportRestServiceImpl: parameters or hostname can not be null.");
			throw new EasyExportException("DomoveaExportRestServiceImpl: parameters or hostname can not be null.");
		}
	}

	@GET
	@Path("/report")
	@Produces(MediaType.APPLICATION_JSON)
	public DomoveaReport getReport() {
		logger.debug("DomoveaExportRestServiceImpl: getReport");
		DomoveaReport exportReport = null;
		ExportReport report = exportService.getReport();
		if (report instanceof DomoveaExportReport) {
			// The -1 fallbacks match getExport. getDate() and getError() are used without checks,
			// and the ignored counts stay 0 from the DTO constructor.
			exportReport = new DomoveaReport((report.getStatus() != null) ? report.getStatus().getIntValue() : -1, report.getDate().toString(),
								(((DomoveaExportReport)report).getExportMode() != null) ? ((DomoveaExportReport)report).getExportMode().getIntValue() : -1, 
								report.getNbGeneratedDevices(), report.getNbGeneratedGroups(), report.getError().getIntValue());
		}
		return exportReport;
	}

	@GET
	@Path("/exportfile")
	public Response getLastExportFile() {
		logger.debug("DomoveaExportRestServiceImpl: getLastExportFile");
		// This returns the bytes the manager already holds and starts no new export.
		return getResponseExportFile().build();
	}

	private Response.ResponseBuilder getResponseExportFile() {
		byte[] file = exportService.getExportFile();
		Response.ResponseBuilder responseBuilder;
		// Null or zero-length bytes answer 204 No Content instead of an empty attachment.
		if ((file != null) && (file.length > 0)) {

			String fileName = EXPORT_FILENAME;
			
			// The name comes from a separate getReport call, so it reflects whichever report the
			// manager holds at this moment.
			ExportReport exportReport = exportService.getReport();
			if (exportReport instanceof DomoveaExportReport) {
				fileName = ((DomoveaExportReport)exportReport).getFileName();
				if ((fileName == null) || (fileName.isEmpty())) {
					fileName = EXPORT_FILENAME ;
				} 
			}
			
			responseBuilder = Response.ok((Object) file, MediaType.APPLICATION_OCTET_STREAM);
			// For example, a report file name of home.ezt gives the header: attachment; filename
			// ="home.ezt".
			responseBuilder.header("Content-Disposition", "attachment; filename =\"" + fileName + "\"");
		}
		else {
			responseBuilder = Response.noContent();
			logger.error("DomoveaExportRestServiceImpl: Empty file after export");
		}
		return responseBuilder;

	}

	protected void bindExportService(ExportManager exportService) {
		this.exportService = exportService;
	}

	protected void unbindExportService(ExportManager exportService) {
		// The field is cleared only when it still points to the instance being unbound, so an
		// unbind after a rebind keeps the new manager.
		if (this.exportService == exportService) {
			this.exportService = null;
		}
	}


}
