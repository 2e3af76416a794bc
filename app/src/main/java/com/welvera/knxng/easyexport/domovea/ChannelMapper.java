/*
 * Matches one installation channel against the Domovea catalog and, when a catalog device fits,
 * builds an exported Device and files it under the channel's location. Matching runs three passes
 * over the kind 0 mappings: full catalog reference bytes, then code plus version, then code alone.
 * In each pass the first matching mapping ends the pass, and a later pass runs only if the earlier
 * ones produced no device. The chosen catalog device's mappings then fill in addresses and
 * parameters through the inherited helpers.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.Parameter;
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChannelMapper extends AbstractDeviceMapper {

    private static int MAX_NAME_LENGTH = 100;

    public ChannelMapper(final ChannelDAO channelDao,
                         final CatalogService catalogService,
                         final KnxCouplerService knxCouplerService) {
        super(channelDao, catalogService, knxCouplerService);
    }

    /**
     * Returns true once a catalog device is found, then hands the built Device to
     * addDeviceToGroup, which skips a null one. False means the product is null, the channel is
     * not exportable, the channel lacks a catalog reference, or no pass found a device.
     */
    public boolean processChannel(final Product product, final Channel channel, final Map<Integer, List<Device>> devicesInGroups) {

        if (product == null || channel.isExportable() == false || channel.getChannelCatalogReference() == null) {
            return false;
        }

        final byte[] channelCode = channel.getChannelCatalogReference().getChannelCode();
        final byte[] channelVersion = channel.getChannelCatalogReference().getChannelVersion();

        DomoveaDevice domoveaDevice = null;

        /* 1. detect by the full channel catalog reference
            get the domovea device by function id or parameter in case of multiple devices available
        */
        for (final DomoveaMapping channelMapping : domoveaCatalog.getDomoveaMapping()) {
            // Only kind 0 mappings take part. The break stops at the first reference match even if
            // device selection returns null, leaving the next pass to try.
            if ( channelMapping.getKind() == 0 &&
                    channelMapping.getType() != null &&
                    Arrays.equals(channel.getChannelCatalogReference().getBytes(), channelMapping.getType())) {
                domoveaDevice = selectDomoveaDevice(channel, channelMapping);
                break;
            }
        }

        /* 2. detect by code AND version
            get the domovea device by function id or parameter in case of multiple devices available
         */
        if (domoveaDevice == null) {
            for (final DomoveaMapping channelMapping : domoveaCatalog.getDomoveaMapping()) {
                if (channelMapping.getKind() == 0 &&
                        channelMapping.getCode() != null &&
                        channelMapping.getVersion() != null &&
                        Arrays.equals(channelCode, channelMapping.getCode()) &&
                        Arrays.equals(channelVersion, channelMapping.getVersion())) {
                    domoveaDevice = selectDomoveaDevice(channel, channelMapping);
                    break;
                }
            }
        }

        /* 3. detect by code
            get the domovea device by function id or parameter in case of multiple devices available
         */
        if (domoveaDevice == null) {
            // The loosest match ignores the version, so any version of the channel code maps here.
            for (final DomoveaMapping channelMapping : domoveaCatalog.getDomoveaMapping()) {
                if (channelMapping.getKind() == 0 &&
                        channelMapping.getCode() != null &&
                        Arrays.equals(channelCode, channelMapping.getCode())) {
                    domoveaDevice = selectDomoveaDevice(channel, channelMapping);
                    break;
                }
            }
        }
        //get the device
        if (domoveaDevice != null) {
            addDeviceToGroup(channel.getLocation(), devicesInGroups, createDevice(product, channel, domoveaDevice));
            return true;
        }
        return false;
    }

    /**
     * Normal channels use the first function of the mapping. Generic channels pick the function
     * whose AJS value equals their function parameter. A mapping without functions yields null.
     */
    private DomoveaDevice selectDomoveaDevice(final Channel channel, final DomoveaMapping domoveaMapping) {
        DomoveaDevice domoveaDevice = null;
        if (domoveaMapping.getFunctions() != null && domoveaMapping.getFunctions().getFunction() != null && !domoveaMapping.getFunctions().getFunction().isEmpty()) {
            if (!channel.isGenericChannel()) {
                // normal channel
                domoveaDevice = getDomoveaDeviceByChannel(channel, domoveaMapping);
            } else {
                domoveaDevice = getDomoveaDeviceByFunctionParameter(domoveaMapping.getFunctions().getFunction(), channel.getFunctionParameter());
            }
        }
        return domoveaDevice;
    }

    private DomoveaDevice getDomoveaDeviceByChannel(final Channel channel, final DomoveaMapping domoveaMapping) {
        DomoveaDevice device = null;
        // Only the first function is consulted for normal channels.
        final Function fct = domoveaMapping.getFunctions().getFunction().get(0);
        if (fct != null && fct.getDomoveaDevices() != null && fct.getDomoveaDevices().getDomoveaDevice() != null) {
            if (fct.getDomoveaDevices().getDomoveaDevice().size() == 1) {
                device = fct.getDomoveaDevices().getDomoveaDevice().get(0);
            } else {
                // When there are several candidate devices, the choice depends on the channel's
                // parameters.
                device = getDomoveaDeviceByChannelParameter(channel, fct);
            }
        }
        return device;
    }

    /**
     * Returns the first device, in catalog order, with a required PARAM mapping that matches a
     * channel parameter; returns null when none matches.
     */
    private DomoveaDevice getDomoveaDeviceByChannelParameter(final Channel channel, final Function fct) {
        for (final DomoveaDevice domoveaDevice : fct.getDomoveaDevices().getDomoveaDevice()) {
            for (final Mapping mapping : domoveaDevice.getMappings().getMapping()) {
                if (mapping.isRequired() && mapping.getInput().equals("PARAM") && isSameParameter(channel, mapping)) {
                    return domoveaDevice;
                }
            }
        }
        return null;
    }

    private boolean isSameParameter(final Channel channel, final Mapping mapping) {
        for (final Parameter parameter : channel.getParameterList()) {
            // Compares only the first InputValue of the mapping against the parameter value's
            // string form. For example, parameter "Mode" with value 3 matches a mapping with input
            // key "Mode" whose first val is "3".
            if (parameter.getName().equals(mapping.getInputKey()) && parameter.getValue().toString().equals(mapping.getInputValue().get(0).getVal())) {
                return true;
            }
        }
        return false;
    }

    private DomoveaDevice getDomoveaDeviceByFunctionParameter(final List<Function> functions, final Parameter parameter) {
        DomoveaDevice device = null;
        if (functions != null && parameter != null) {
            for (final Function fct : functions) {
                // AJS and the parameter value are compared as ints. The first equal function wins,
                // and it must list exactly one device, otherwise the result is null.
                if (parameter.getValue() != null && fct.getAJS().intValue() == parameter.getValue().intValue()) {
                    device = getFirstDomoveaDevice(fct);
                    break;
                }
            }
        }
        return device;
    }

    /**
     * A mapping with a product type applies only when it equals the product's catalog reference
     * bytes; a null product type applies to every product. A required mapping that yields no value
     * drops the device at once.
     */
    private Device createDevice(final Product product, final Channel channel, final DomoveaDevice domoveaDevice) {
        Device device = initializeDevice(product, channel, domoveaDevice);
        if (domoveaDevice.getMappings() != null && domoveaDevice.getMappings().getMapping() != null) {
            for (final Mapping mapping : domoveaDevice.getMappings().getMapping()) {
                if ((mapping.getProductType() == null || Arrays.equals(mapping.getProductType(), product.getDD2ProductCatalogReference().getBytes()))
                        && !readParameterOrGroupAddress(device, channel, mapping)) {
                    device = null;
                    break;
                }
            }
        }
        // A device that ends with no group address is also dropped, even if it carries metadata.
        if (device != null && device.getGroupAddresses().getGroupAddress().isEmpty()) {
            device = null;
        }
        return device;
    }

    private Device initializeDevice(final Product product, final Channel channel, final DomoveaDevice domoveaDevice) {
        final Device device = objectFactory.createDevice();
        // The containers are created here because the mapping writers add to them without creating
        // them.
        device.setGroupAddresses(objectFactory.createGroupAddresses());
        device.setMetadataProperties(objectFactory.createMetadataProperties());
        // The device id is derived from the hash of the channel id.
        device.setId(channel.getId().hashCode());
        device.setBasicType(domoveaDevice.getBasicType());
        device.setName(generateName(product, channel));
        device.setDescription(generateDescription(channel));
        return device;
    }

    /**
     * Uses the channel name if present. Otherwise it uses the product name plus the display index,
     * or the index when there is none, e.g. "Dimmer - 2". The result then goes through
     * StringFormater.split with a limit of 100.
     */
    private String generateName(final Product product, final Channel channel) {
        String prdName = channel.getName();
        if (prdName == null || prdName.trim().isEmpty()) {
            prdName = generateName(product);
            prdName += " - " + (channel.getDisplayIndex() != null ? channel.getDisplayIndex() : channel.getIndex());
        }
        return StringFormater.split(prdName, MAX_NAME_LENGTH);
    }

    private String generateDescription(final Channel channel) {
        // Falls back to the channel's use when it has no description.
        final String description = channel.getDescription() != null ? channel.getDescription() : channel.getUse();
        return StringFormater.split(description, DomoveaMapperConstants.MAX_DESCRIPTION_LENGTH);
    }
}
