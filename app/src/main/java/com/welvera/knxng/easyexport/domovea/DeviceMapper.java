/*
 * Turns an installation's products and channels into domovea devices, keyed by an integer group.
 * It tries a whole-product conversion first and falls back to converting each channel on its own.
 * convert groups channels under their product through the product.id context entry and loads the
 * domovea catalog shared by both mappers. It then resets the address counters and walks the
 * product groups while a running device count stays below maxDevices. The catalog URL, maxDevices
 * and group address ranges used by convert come from the setters, and the catalog is parsed again
 * only after setDomoveaCatalog clears it.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.easyexport.domovea.catalog.DomoveaCatalog;
import com.welvera.knxng.easyexport.domovea.entity.Device;
import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMapper {
    private static final String MAX_DEVICE_ERROR = "DeviceMapper: The max number of domovea devices has been reached, stop exporting channels.";
    protected Logger logger = LoggerFactory.getLogger(DeviceMapper.class);
    /**
     * Devices produced so far in the current convert call; initMappers resets it to zero.
     */
    private int deviceCounter = 0;
    /**
     * Stays 0 until setMaxDevices is called; at 0, convert throws on the first product group it
     * meets and returns an empty map only when no group exists.
     */
    protected int maxDevices;
    protected URL domoveaCatalogUrl;
    protected ProductMapper productMapper;
    protected ChannelMapper channelMapper;

    public DeviceMapper (ChannelDAO channelDao, CatalogService catalogService, KnxCouplerService knxCouplerService) {
    	productMapper = new ProductMapper(channelDao, catalogService, knxCouplerService);
        channelMapper = new ChannelMapper(channelDao, catalogService, knxCouplerService);
    }

    public Map<Integer, List<Device>> convert(List<Product> products, List<Channel> channels) throws EasyExportException {
        Map<Integer, List<Device>> devicesInGroups;
        // These checks raise the unchecked InvalidParameterException, not EasyExportException.
        if (products == null) {
            logger.error("DeviceMapper: The products list can not be null.");
            throw new InvalidParameterException("The products parameter can not be null.");
        }

        if (channels == null) {
            logger.error("DeviceMapper: The channels list can not be null.");
            throw new InvalidParameterException("The channels parameter can not be null.");
        }

        devicesInGroups = new HashMap<Integer, List<Device>>();

        // Group channels by product
        Map<Product, List<Channel>> channelsByProduct = sortByProduct(products, channels);

        // Load the catalog and reset the counters tracking the allocated addresses
        initMappers();

        for (Map.Entry<Product, List<Channel>> entry : channelsByProduct.entrySet()) {
            // The limit is checked before each product, not after it, so a product's devices are
            // added in full once the check passes. Example: maxDevices 10, counter 8, a product
            // yielding 5 devices brings the counter to 13, and the next product then raises the
            // exception.
            if (deviceCounter < maxDevices) {
                // Number of devices the whole-product conversion added; 0 sends this product's
                // channels to the per-channel path.
                int convertedProductCounter = productMapper.convertProduct(entry.getKey(), entry.getValue(), devicesInGroups);

                if (convertedProductCounter == 0) {
                    // convertChannelByChannel applies maxDevices only within this one product.
                    deviceCounter += convertChannelByChannel(entry.getKey(), entry.getValue(), devicesInGroups);
                } else {
                    deviceCounter += convertedProductCounter;
                }
            } else {
                logger.error(MAX_DEVICE_ERROR);
                throw new EasyExportException(MAX_DEVICE_ERROR, ExportError.MAXDEVICESREACHED);
            }
        }

        return devicesInGroups;
    }

    private void initMappers() throws EasyExportException {
        loadCatalog();
        deviceCounter = 0;
        // Fresh maps for every run, so address allocations counted by an earlier convert call do
        // not carry over.
        channelMapper.mapAddressChannelCount = new HashMap<>();
        productMapper.mapAddressChannelCount = new HashMap<>();
    }

    private void loadCatalog() throws EasyExportException {
        // Parses the catalog only when either mapper lacks one, then gives both mappers the same
        // parsed instance.
        if (productMapper.domoveaCatalog == null || channelMapper.domoveaCatalog == null) {
            try {
                // The context is built from the package of the catalog classes with this class's
                // own class loader, which lets JAXB find those classes where packages sit in
                // separate loaders, as in an OSGi bundle.
                JAXBContext jc = JAXBContext.newInstance("com.welvera.knxng.easyexport.domovea.catalog", getClass().getClassLoader());
                Unmarshaller unmarshaller = jc.createUnmarshaller();
                DomoveaCatalog catalog = (DomoveaCatalog) unmarshaller.unmarshal(domoveaCatalogUrl);
                productMapper.domoveaCatalog = catalog;
                channelMapper.domoveaCatalog = catalog;
            }
            catch (JAXBException e) {
                logger.error("DeviceMapper: An error occured while trying to load domovea channels catalog", e);
                throw new EasyExportException("DeviceMapper: An error occured while trying to load domovea channels catalog", e);
            }
        }
    }

    private int convertChannelByChannel(Product product, List<Channel> channels, Map<Integer, List<Device>> devicesInGroups)
            throws EasyExportException {
        int devicesCounter = 0;
        for (Channel channel : channels) {
            // Counts only channels for which processChannel returns true; a false result adds no
            // device.
            if (devicesCounter < maxDevices) {
                if (channelMapper.processChannel(product, channel, devicesInGroups)) {
                    devicesCounter++;
                }
            } else {
                logger.error(MAX_DEVICE_ERROR);
                throw new EasyExportException(MAX_DEVICE_ERROR, ExportError.MAXDEVICESREACHED);
            }
        }

        return devicesCounter;
    }

    private Map<Product, List<Channel>> sortByProduct(List<Product> products, List<Channel> channels) {
        Map<Product, List<Channel>> channelsByProduct = new HashMap<Product, List<Channel>>();
        List<Channel> channelsList;
        Product product;

        // Channels with no product.id entry, or whose id matches no product, are left out without
        // any log.
        for (Channel channel : channels) {
            product = getProductByChannel(products, channel);
            if (product != null) {
                channelsList = channelsByProduct.get(product);
                // If no channel has been previously associated to this product, initialize the list
                if (channelsList == null) {
                    channelsList = new ArrayList<Channel>();
                    channelsByProduct.put(product, channelsList);
                }
                channelsList.add(channel);
            }
        }

        return channelsByProduct;
    }

    private Product getProductByChannel(List<Product> products, Channel channel) {
        // The context value must be a Long; the first product in the list with that id wins.
        if (channel.getContext().containsKey("product.id")) {
            long productId = ((Long) channel.getContext().get("product.id")).longValue();
            for (Product prd : products) {
                if (prd.getId() == productId) {
                    return prd;
                }
            }
        }
        return null;
    }

    // Getters and setters
    public URL getDomoveaCatalog() {
        return domoveaCatalogUrl;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    /**
     * @param domoveaCatalog the domoveaCatalog to set
     */
    public final void setDomoveaCatalog(URL domoveaCatalog) {
        if (domoveaCatalog == null) {
            logger.error("DeviceMapper: The domoveaCatalog parameter can not be null.");
            throw new InvalidParameterException("DeviceMapper: The domoveaCatalog parameter can not be null.");
        }
        domoveaCatalogUrl = domoveaCatalog;
        // Dropping the cached catalogs makes the next convert parse the catalog from the new URL.
        productMapper.domoveaCatalog = null;
        channelMapper.domoveaCatalog = null;
    }

    public void setGroupAddressRanges(Map<Integer, Integer> groupAddressRanges) {
        channelMapper.setGroupAddressRanges(groupAddressRanges);
        productMapper.setGroupAddressRanges(groupAddressRanges);
    }
}
