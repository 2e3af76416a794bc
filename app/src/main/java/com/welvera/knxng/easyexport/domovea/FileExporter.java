package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.translation.TranslationManager;

import java.net.URL;

/**
 * exporter: bypass the exporter to a file.
 */
public class FileExporter extends AbstractExporter {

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
    public FileExporter(CatalogService catalogService, ProductDAO productDAO, ChannelDAO channelDao,
                               LocationsService locationsService, TranslationManager translationManager,
                               KnxCouplerService knxCouplerService, URL domoveaCatalog) {
        // Every dependency goes to the base class unchanged; this class adds no state.
        super(catalogService, productDAO, channelDao, locationsService, translationManager, knxCouplerService,
                domoveaCatalog);
    }

    /**
     * Only the mode differs from the base exporter. Any export behaviour for FILE comes from
     * AbstractExporter.
     */
    @Override
    public ExportMode getExporterMode() {
        return ExportMode.FILE;
    }

}
