/*
 * Runs one export of an installation into MapX bytes. DeviceMapper turns all products and channels
 * into devices bucketed by location. GroupMapper then builds groups from the locations and those
 * buckets, and MapXFileBuilder serialises both. Counters and the file stay in instance fields
 * until the getters read them or clear resets them. setPlatformManager must be called before
 * export, since the software version is read from it while writing the file.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.easyexport.domovea.entity.Device;
import com.welvera.knxng.easyexport.domovea.entity.Group;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.translation.Language;
import com.welvera.osgi.fw.services.translation.TranslationManager;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExporter {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    CatalogService catalogService;
    ProductDAO productDAO;
    ChannelDAO channelDao;
    LocationsService locationService;
    TranslationManager translationManager;
    protected byte[] lastExportResult; // Keeps the last export result in memory

    protected int nbGeneratedDevices = 0;
    protected int nbGeneratedGroups = 0;
    protected int nbIgnoredChannels = 0;

    /**
     * Both mappers are created once in the constructor and reconfigured with limits and ranges on
     * each export.
     */
    protected final DeviceMapper deviceMapper;
    protected final GroupMapper groupMapper;

    protected final MapXFileBuilder mapXFileBuilder = new MapXFileBuilder();
    private PlatformManager platformManager;


    /**
     * The catalog URL goes straight to the device mapper; the other services are kept for export.
     */
    public AbstractExporter(final CatalogService catalogService,
                            final ProductDAO productDAO,
                            final ChannelDAO channelDao,
                            final LocationsService locationsService,
                            final TranslationManager translationManager,
                            final KnxCouplerService knxCouplerService,
                            final URL domoveaCatalog) {

        this.deviceMapper = new DeviceMapper(channelDao, catalogService, knxCouplerService);
        deviceMapper.setDomoveaCatalog(domoveaCatalog);

        this.groupMapper = new GroupMapper(translationManager);

        this.catalogService = catalogService;
        this.productDAO = productDAO;
        this.channelDao = channelDao;
        this.locationService = locationsService;
        this.translationManager = translationManager;
    }

    /**
     * Converts the installation's products, channels and locations into a MapX file.
     *
     * @return an Export result Object
     * @throws EasyExportException
     */
    public ExportResult export(final Long installationId, final int maxDevices, final int maxGroups, final Map<Integer, Integer> groupAddressRanges,
            final Map<String, String> parameters) throws EasyExportException {
        logger.debug("AbstractExporter: Export request, nb of installationId:{}, max number of devices:{}, max number of groups:{}.", installationId.intValue(), maxDevices, maxGroups);
        
        // Created with status DONE before any work and returned as is. The file itself is only
        // available through getLastExportFile, and a failure propagates out before this result is
        // returned.
        final ExportResult result = new DomoveaExportResult(DateTime.now(), ExportStatus.DONE, getExporterMode());
        // Cleared first so that a failed run leaves no file from the previous export.
        lastExportResult = null;

        nbGeneratedDevices = 0;
        nbGeneratedGroups = 0;
        nbIgnoredChannels = 0;
        // English is used unless the parameters carry a "language" entry.
        String lang = Language.EN.getStringValue(); // default parameter

        if (parameters != null && parameters.containsKey("language")) {
            lang = parameters.get("language");
        }

        logger.debug("AbstractExporter: Convert devices.");
        // create devices
        deviceMapper.setMaxDevices(maxDevices);
        // Ranges must be set before convert, because address selection reads them; a null map
        // throws InvalidParameterException here.
        deviceMapper.setGroupAddressRanges(groupAddressRanges);

        // Devices are converted first because group building needs the location buckets they
        // produce.
        final Map<Integer, List<Device>> devicesInGroups = deviceMapper.convert(productDAO.findAll(), channelDao.getChannels(null));
        // Sums the list sizes across buckets, e.g. buckets of 2 and 3 devices give 5.
        nbGeneratedDevices = computeDeviceNumber(devicesInGroups);

        logger.debug("AbstractExporter: Number of converted devices: {}.", devicesInGroups.size());
        logger.debug("AbstractExporter: Convert groups.");
        // create groups
        groupMapper.setMaxGroups(maxGroups);
        final List<Group> groups = groupMapper.convert(locationService.getLocations(), devicesInGroups, lang);

        nbGeneratedGroups = groups.size();
        logger.debug("AbstractExporter: Number of converted groups: {}.", groups.size());
        logger.debug("AbstractExporter: Create MapX file.");
        // The platformManager must already be set. lastExportResult receives the bytes only after
        // every earlier step has succeeded.
        lastExportResult = mapXFileBuilder.createMapXFile(installationId, groups, devicesInGroups,platformManager.getSoftwareVersion().getSoftwareVersion());
        logger.debug("AbstractExporter: MapX file creation done.");
        return result;
    }

    private int computeDeviceNumber(final Map<Integer, List<Device>> devicesInGroups) {
        int res = 0;
        for (final Map.Entry<Integer, List<Device>> group : devicesInGroups.entrySet()) {
            res += group.getValue().size();
        }
        return res;
    }

    /**
     * Supplies the mode recorded in each export result.
     */
    public abstract ExportMode getExporterMode();

    /**
     * Sets the platform manager used to read the software version.
     *
     * @param platformManager
     */
    public void setPlatformManager(final PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    /**
     * return the number of Devices Generated
     */
    public int getNbGeneratedDevices() {
        return nbGeneratedDevices;
    }

    /**
     * return the number of Groups Generated
     */
    public int getNbGeneratedGroups() {
        return nbGeneratedGroups;
    }

    /**
     * return the number of ignored channels
     */
    public int getNbIgnoredChannels() {
        return nbIgnoredChannels;
    }

    public byte[] getLastExportFile() {
        return lastExportResult;
    }

    /**
     * Resets the same state that export resets at its start.
     */
    public void clear() {
        lastExportResult = null;
        nbGeneratedDevices = 0;
        nbGeneratedGroups = 0;
        nbIgnoredChannels = 0;
    }
}
