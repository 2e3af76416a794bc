/*
 * Runs the shared export and, when it ends with status DONE, posts the generated file to a domovea
 * server over HTTP. The host and optional port come from the ExportHost and ExportPort entries of
 * the parameters map. The bytes sent are the lastExportResult field filled by the superclass
 * export. Domovea error codes returned by the HTTP helper become ExportError values carried by an
 * EasyExportException.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.translation.TranslationManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;

public class DomoveaServerExporter extends AbstractExporter {
    private static final String DOMOVEA_EXPORT_URL_SUFFIX = "/API/TXA100/";
    /**
     * Port used when ExportPort is missing or empty.
     */
    private static final int DEFAULT_HTTP = 2899;
    private static final String DOMOVEA_EXPORT_SENDCONFIGURATION = DOMOVEA_EXPORT_URL_SUFFIX + "SendConfiguration";
    private DomoveaServerHttpHelper httpHelper = new DomoveaServerHttpHelper();

    public DomoveaServerExporter(CatalogService catalogService, ProductDAO productDAO, ChannelDAO channelDao, LocationsService locationsService,
            TranslationManager translationManager, KnxCouplerService knxCouplerService, URL domoveaCatalog) {
        super(catalogService, productDAO, channelDao, locationsService, translationManager, knxCouplerService,
                domoveaCatalog);
    }

    @Override
    public ExportMode getExporterMode() {
        return ExportMode.DOMOVEASERVER;
    }

    @Override
    public ExportResult export(final Long installationId, final int maxDevices, final int maxGroups, final Map<Integer, Integer> groupAddressRanges,
            final Map<String, String> parameters) throws EasyExportException {
        ExportResult result = null;
        logger.debug("DomoveaServerExporter: Export call");

        // Checked before the superclass export runs, so nothing is exported without a parameters
        // map.
        if (parameters == null) {
            logger.error("DomoveaServerExporter: The parameters can not be null.");
            throw new InvalidParameterException("The parameters can not be null.");
        }

        result = super.export(installationId, maxDevices, maxGroups, groupAddressRanges, parameters);
        // Any other status, or a null result, is returned as is and nothing is sent.
        if (result != null && result.getStatus() == ExportStatus.DONE) {
            logger.debug("DomoveaServerExporter: File Exported, process to sending of the file");
            // A send failure throws, so the caller gets the exception instead of the DONE result.
            sendConfiguration(parameters.get("ExportHost"), parameters.get("ExportPort"), lastExportResult);
            logger.debug("DomoveaServerExporter: file successfully sent");
        }

        return result;
    }

    /**
     * @param exportFile
     * @throws EasyExportException
     */
    private void sendConfiguration(final String hostname, final String port, final byte[] exportFile) throws EasyExportException {

        // Host and file problems raise the unchecked InvalidParameterException, while a bad port
        // raises EasyExportException below.
        if (hostname == null || hostname.isEmpty()) {
            logger.error("DomoveaServerExporter: The hostname can not be null or empty.");
            throw new InvalidParameterException("The hostname can not be null or empty.");
        }

        if (exportFile == null || exportFile.length == 0) {
            logger.error("DomoveaServerExporter: The data file can not be null or empty");
            throw new InvalidParameterException("The data file can not be null or empty");
        }

        URL url = null;
        try {
            // Example: host h with an empty port gives an http URL on port 2899 with path
            // /API/TXA100/SendConfiguration; port abc fails Integer.parseInt and is reported as
            // UNKNOWNERROR.
            int portNumber = port == null || port.isEmpty() ? DEFAULT_HTTP : Integer.parseInt(port);
            url = new URL("http", hostname, portNumber, DOMOVEA_EXPORT_SENDCONFIGURATION);
        } catch (NumberFormatException | MalformedURLException e) {
            logger.error("Invalid parameters during Export to Domovea operation",e);
            throw new EasyExportException("Invalid parameters during Export to Domovea operation ", ExportError.UNKNOWNERROR);
        }
        DomoveaErrorCode error = httpHelper.sendRequest(url, exportFile);
        // Only NO_ERROR counts as success; every other code is translated and thrown.
        if (error != DomoveaErrorCode.NO_ERROR) {
            throw new EasyExportException("Error during sending of the configuration ", getExportErrorFromDomoveaError(error));
        }
    }

    private ExportError getExportErrorFromDomoveaError(final DomoveaErrorCode error) {
        ExportError export;
        // Both XML codes become BAD_XML and several server codes collapse into UNKNOWNERROR; a
        // code without a case, NO_ERROR included, becomes NONE, though sendConfiguration calls
        // this only for codes other than NO_ERROR.
        switch (error) {
        case ALREADY_PENDING:
            export = ExportError.ALREADY_PENDING;
            break;
        case BAD_XML_FORMAT:
        case UNKNOWN_XML_VERSION:
            export = ExportError.BAD_XML;
            break;
        case BAD_CONTRACT_ID:
        case ID_ALREADY_USED:
        case SEND_CONFIG_ERROR:
        case UNKNOWN_ERROR:
            export = ExportError.UNKNOWNERROR;
            break;
        default:
            export = ExportError.NONE;
        }
        return export;
    }

}
