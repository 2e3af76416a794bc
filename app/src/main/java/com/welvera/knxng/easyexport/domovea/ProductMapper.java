/*
 * Turns one KNX product and its channels into domovea devices, using the domovea catalog mappings
 * held by the base class. convertProduct picks a catalog mapping of kind 1 in three passes of
 * decreasing precision. It then builds one device for each domovea device of that mapping's first
 * function, filling group addresses and parameters from the product channels named by the
 * mapping's channel indexes. Only devices that end up with at least one group address are added to
 * the map of devices by group and counted.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.easyexport.domovea.catalog.DomoveaDevice;
import com.welvera.knxng.easyexport.domovea.catalog.DomoveaMapping;
import com.welvera.knxng.easyexport.domovea.catalog.Function;
import com.welvera.knxng.easyexport.domovea.catalog.Mapping;
import com.welvera.knxng.easyexport.domovea.entity.Device;
import com.welvera.knxng.easyexport.tool.StringFormater;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Class ProductMapper provide some methods to convert Product/channels to domovea device.
 */
public class ProductMapper extends AbstractDeviceMapper {

    /**
     * Instantiates a new product mapper.
     * @param channelDao the channel DAO service
     * @param catalogService the product service
     * @param knxCouplerService the knx coupler service.
     */
    public ProductMapper(ChannelDAO channelDao, CatalogService catalogService, KnxCouplerService knxCouplerService) {
        super(channelDao, catalogService, knxCouplerService);
    }

    /**
     * The convertProduct method needs the domovea.xml catalog to be initialized before use of it.
     * this method Convert product channels to domovea device.
     * 
     * @param product the product.
     * @param channels the channels of the product.
     * @param devicesInGroups the devices in groups.
     * @return the number of device exported.
     */
    public int convertProduct(Product product, List<Channel> channels,
                                       Map<Integer, List<Device>> devicesInGroups) {
        int deviceCounter = 0;

        // A product without a catalog reference cannot be matched and yields zero devices.
        if (product.getDD2ProductCatalogReference() == null) {
            return deviceCounter;
        }

        DomoveaMapping prdDomoveaMapping = null;
        // First pass: the raw bytes of the catalog reference must equal the mapping's type
        // exactly, and the first match wins.
        for (DomoveaMapping domoveaMapping : domoveaCatalog.getDomoveaMapping()) {
            if (domoveaMapping.getKind() == 1) {
                if (domoveaMapping.getType() != null && Arrays.equals(domoveaMapping.getType(),
                        product.getDD2ProductCatalogReference().getBytes())) {
                    prdDomoveaMapping = domoveaMapping;
                    break;
                }
            }
        }

        if (prdDomoveaMapping == null) {
            for (DomoveaMapping domoveaMapping : domoveaCatalog.getDomoveaMapping()) {
                byte[] dmDeviceType = domoveaMapping.getDeviceType();
                byte[] dmAppVersion = domoveaMapping.getVersion();
                if (domoveaMapping.getKind() == 1) {
                    // Second pass, run only when the first found nothing: the two-byte big-endian
                    // device type and application version must both equal the low 16 bits of the
                    // reference's values. The masks undo sign extension, e.g. bytes 0x80,0x01 give
                    // 0x8001 = 32769, not a negative number.
                    if (dmDeviceType != null && dmAppVersion != null) {
                        // Convert the 2 bytes to Integer int = 32bits;
                        int deviceType = dmDeviceType[0] << 8 & 0xFF00 | dmDeviceType[1] & 0xFF;
                        int appVersion = dmAppVersion[0] << 8 & 0xFF00 | dmAppVersion[1] & 0xFF;
                        if (deviceType == (product.getDD2ProductCatalogReference().getDeviceType() & 0xffff)
                                && appVersion == (product.getDD2ProductCatalogReference().getApplicationVersion() & 0xffff)) {
                            prdDomoveaMapping = domoveaMapping;
                            break;
                        }
                    }
                }

            }
        }

        // Last fallback: the device type alone decides, so a product of that type with any
        // application version takes the first such mapping.
        if (prdDomoveaMapping == null) {
            for (DomoveaMapping domoveaMapping : domoveaCatalog.getDomoveaMapping()) {
                byte[] dmDeviceType = domoveaMapping.getDeviceType();
                if (domoveaMapping.getKind() == 1 && dmDeviceType != null) {
                    // Convert the 2 bytes to Integer int = 32bits;
                    int deviceType = dmDeviceType[0] << 8 & 0xFF00 | dmDeviceType[1] & 0xFF;
                    if (deviceType == (product.getDD2ProductCatalogReference().getDeviceType() & 0xffff)) {
                        prdDomoveaMapping = domoveaMapping;
                        break;
                    }
                }

            }
        }

        if (prdDomoveaMapping != null) {

            // Only the first function of the mapping is used, and each domovea device in it can
            // produce at most one device.
            Function function = prdDomoveaMapping.getFunctions().getFunction().get(0);

            for (DomoveaDevice domoveaDevice : function.getDomoveaDevices().getDomoveaDevice()) {
                // isProductExportable is re-evaluated for each domovea device; when no channel is
                // exportable nothing is created, and a device is counted only when
                // testDeviceAndAddToGroup accepts it.
                if (isProductExportable(channels) && testDeviceAndAddToGroup(product.getLocation(), devicesInGroups,
                                                 createDeviceFromProduct(product, channels, prdDomoveaMapping, domoveaDevice))) {
                        deviceCounter++;

                }
            }
        }
        return deviceCounter;
    }

    /**
     * Linear search by channel index using equals, so boxed Integer values compare by value;
     * returns null when no channel has that index.
     */
    private Channel getChannelByIndex(List<Channel> channels, Integer channelIndex) {
        for (Channel channel : channels) {
            if (channel.getIndex().equals(channelIndex)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * True as soon as one channel is exportable; a null or empty list is not exportable.
     */
    private boolean isProductExportable(List<Channel> channels) {
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.isExportable()) {
                    return true;
                }
            }
        }
        return false;
    }

    private Device createDeviceFromProduct(Product product, List<Channel> channels, DomoveaMapping domoveaMapping,
                                                   DomoveaDevice domoveaDevice) {
        Device device = null;

        // Without any function the mapping cannot describe a device, so null is returned and
        // testDeviceAndAddToGroup later rejects it.
        if (domoveaMapping.getFunctions() == null
                || CollectionUtils.isNullOrEmpty(domoveaMapping.getFunctions().getFunction())) {
            return device;
        }

        // A null domoveaDevice falls back to the first domovea device of the first function.
        if (domoveaDevice == null) {
            domoveaDevice = getFirstDomoveaDevice(domoveaMapping
                    .getFunctions().getFunction().get(0));
        }

        device = initializeDevice(product, channels, domoveaDevice);

        if (domoveaDevice.getMappings() != null) {
            for (Mapping mapping : domoveaDevice.getMappings().getMapping()) {
                // Mappings whose channel index matches no channel are skipped, while a mapping
                // that readParameterOrGroupAddress fails to read discards the whole device.
                Channel channelToMap = getChannelByIndex(channels, mapping.getChannelIndex());
                if (channelToMap != null && readParameterOrGroupAddress(device, channelToMap, mapping) == false) {
                    return null;
                }
            }
        }

        return device;
    }

    private boolean testDeviceAndAddToGroup(String location, Map<Integer, List<Device>> devicesInGroups, Device device) {
        // A null device, or one without any group address, is neither added to a group nor
        // counted.
        if (device == null || device.getGroupAddresses().getGroupAddress().isEmpty()) {
            return false;
        }

        addDeviceToGroup(location, devicesInGroups, device);
        return true;
    }

    private Device initializeDevice(Product product, List<Channel> channels, DomoveaDevice domoveaDevice) {
        Device device = super.objectFactory.createDevice();
        device.setGroupAddresses(super.objectFactory.createGroupAddresses());
        device.setMetadataProperties(super.objectFactory.createMetadataProperties());
        device.setId(getId(channels, domoveaDevice));
        device.setBasicType(domoveaDevice.getBasicType());
        device.setName(generateName(product));
        device.setDescription(generateDescription(product));
        return device;
    }

    /**
     * The id comes from the channel named by the first mapping of the domovea device, hashed as a
     * Long; for ids from 0 below 2^31 the hash equals the id, e.g. 42 gives 42, and -1 marks a
     * missing channel.
     */
    private int getId(List<Channel> channels, DomoveaDevice domoveaDevice) {
        Channel channel = getChannelByIndex(channels, domoveaDevice.getMappings()
                                            .getMapping().get(0).getChannelIndex());
        return channel == null ? -1 : new Long(channel.getId().longValue()).hashCode();
    }

    private String generateDescription(Product product) {
        // The product usage becomes the description, passed through StringFormater.split with the
        // maximum description length.
        String description = product.getUsage();
        return StringFormater.split(description, DomoveaMapperConstants.MAX_DESCRIPTION_LENGTH);
    }

}
