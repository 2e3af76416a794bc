package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;

/**
 * exporter: bypass the exporter to a USB key.
 */
public class UsbKeyExporter extends AbstractExporter {

    /**
     * Must be set through the setter before an export reaches the copy step, since saveExportFile
     * writes through it.
     */
    private MassStoragePeripheral massStoragePeripheral;

    /**
     * constructor.
     * @param catalogService the product service.
     * @param productDAO the product dao service.
     * @param channelDao the channel dao service.
     * @param locationsService the topology service.
     * @param translationManager the translation service.
     * @param knxCouplerService the knx coupler service.
     * @param domoveaCatalog the domovea catalog definition.
     */
    public UsbKeyExporter(CatalogService catalogService, ProductDAO productDAO, ChannelDAO channelDao,
                               LocationsService locationsService, TranslationManager translationManager,
                               KnxCouplerService knxCouplerService, URL domoveaCatalog) {
        super(catalogService, productDAO, channelDao, locationsService, translationManager, knxCouplerService
                ,domoveaCatalog);
    }

    /**
     * set the service to enable usb key peripheral operation.
     * @param massStoragePeripheral the new mass storage peripheral.
     */
    public void setMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral) {
        this.massStoragePeripheral = massStoragePeripheral;
    }

    /**
     * get the mass storage peripheral to be used for usb key operations.
     * @return the mass storage peripheral.
     */
    public MassStoragePeripheral getMassStoragePeripheral() {
        return this.massStoragePeripheral;
    }

    @Override
    public ExportMode getExporterMode() {
        return ExportMode.USB;
    }

    @Override
    public ExportResult export(Long installationId, int maxDevices, int maxGroups,
                               Map<Integer, Integer> groupAddressRanges, Map<String, String> parameters)
                               throws EasyExportException {
        logger.debug("UsbKeyExporter: Export call");
        ExportResult result = null;

        // Parameters are checked before the base export runs, so no export work is done without a
        // non-empty "FileName" entry. InvalidParameterException is unchecked, so it is not
        // declared.
        if (parameters == null) {
            logger.error("UsbKeyExporter: The parameters can not be null.");
            throw new InvalidParameterException("The parameters can not be null.");
        }
        String fileName = parameters.get("FileName");
        if (fileName == null || fileName.isEmpty()) {
            logger.error("UsbKeyExporter: the destination file name has to be specified.");
            throw new InvalidParameterException("UsbKeyExporter: the destination file name has to be specified.");
        }

        // The file is copied only when the status is DONE. Any other result is returned as is, and
        // nothing is written.
        result = super.export(installationId, maxDevices, maxGroups, groupAddressRanges, parameters);
        if (result != null && result.getStatus() == ExportStatus.DONE) {
            logger.debug("UsbKeyExporter: File Exported, process to copy file on usb key.");
            // Writes lastExportResult, which must hold the bytes produced by the export just
            // above.
            saveExportFile(this.lastExportResult, fileName);
            logger.debug("UsbKeyExporter: file successfully copied");
        }
        return result;
    }

    private void saveExportFile(byte[] fileContent, String fileName) throws EasyExportException {
        try {
            // A write failure turns the whole call into an EasyExportException, even though the
            // export itself finished.
            this.massStoragePeripheral.write(fileName, null, fileContent);
        } catch (MassStoragePeripheralException e) {
            logger.error("UsbKeyExporter: can't save export data to usb key.", e);
            throw new EasyExportException("UsbKeyExporter: can't save export data to usb key.", e);
        }

    }

}
