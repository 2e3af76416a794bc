/*
 * Turns an installation channel into an exported device. Each catalog Mapping reads one value from
 * the channel: a data point's group address, a parameter value, the channel name or an activation
 * flag. The value is written onto the Device as a group address or as a metadata property. Group
 * address selection prefers the first address inside a configured range, and otherwise falls back
 * to the address used by the fewest channels. Subclasses call readParameterOrGroupAddress for each
 * mapping and addDeviceToGroup to file the result. groupAddressRanges and mapAddressChannelCount
 * must be assigned before any data point mapping is resolved.
 */
package com.welvera.knxng.easyexport.domovea;

import com.google.common.base.Strings;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.easyexport.domovea.catalog.DomoveaCatalog;
import com.welvera.knxng.easyexport.domovea.catalog.DomoveaDevice;
import com.welvera.knxng.easyexport.domovea.catalog.Function;
import com.welvera.knxng.easyexport.domovea.catalog.InputValue;
import com.welvera.knxng.easyexport.domovea.catalog.Mapping;
import com.welvera.knxng.easyexport.domovea.entity.Device;
import com.welvera.knxng.easyexport.domovea.entity.MetaDataProperty;
import com.welvera.knxng.easyexport.domovea.entity.ObjectFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceMapper {

    protected Logger logger = LoggerFactory.getLogger(DeviceMapper.class);
    protected ObjectFactory objectFactory = new ObjectFactory();
    protected DomoveaCatalog domoveaCatalog;

    protected KnxCouplerService knxCouplerService;
    protected ChannelDAO channelDao;
    /**
     * Caches how many channels use each address. getChannelCountForAddress fills it lazily and
     * keeps it between calls, so each address keeps the count from its first query.
     */
    protected Map<GroupAddress, Integer> mapAddressChannelCount;
    /**
     * Holds inclusive ranges keyed by lower bound, with the upper bound as value. An address
     * qualifies when it lies inside any entry.
     */
    protected Map<Integer, Integer> groupAddressRanges;
    protected CatalogService catalogService;

    /**
     * Delegates to the three-argument constructor and then validates the ranges, so a null map
     * makes construction fail with InvalidParameterException.
     */
    public AbstractDeviceMapper(final ChannelDAO channelDao,
                                final CatalogService catalogService,
                                final KnxCouplerService knxCouplerService,
                                final Map<Integer, Integer> groupAddressRanges) {
        this(channelDao, catalogService, knxCouplerService);
        setGroupAddressRanges(groupAddressRanges);
    }

    /**
     * Leaves groupAddressRanges null. setGroupAddressRanges must be called before a data point
     * mapping is resolved, because the range check iterates that map.
     */
    public AbstractDeviceMapper(final ChannelDAO channelDao,
                                final CatalogService catalogService,
                                final KnxCouplerService knxCouplerService) {
        this.knxCouplerService = knxCouplerService;
        this.channelDao = channelDao;
        this.catalogService = catalogService;
    }

    /**
     * Yields a device only when the function lists exactly one. Zero or several devices give null,
     * as does a missing function, container or list.
     */
    protected DomoveaDevice getFirstDomoveaDevice(final Function fct) {
        DomoveaDevice device = null;
        if (fct != null && fct.getDomoveaDevices() != null && fct.getDomoveaDevices().getDomoveaDevice() != null && fct.getDomoveaDevices().getDomoveaDevice().size() == 1) {
            device = fct.getDomoveaDevices().getDomoveaDevice().get(0);
        }
        return device;
    }

    /**
     * Returns false only when a required mapping yields a null or empty value, which tells the
     * caller to drop the device. Otherwise the value is written and true is returned; the setter
     * skips a null value but still writes an empty string.
     */
    protected boolean readParameterOrGroupAddress(final Device device, final Channel channel, final Mapping mapping) {
        final String key = mapping.getOutputKey();
        final String value = getValue(channel, mapping);

        if (mapping.isRequired() && Strings.isNullOrEmpty(value)) {
            return false;
        }

        setParameterOrAddressToDevice(device, key, value, mapping.getOutput());
        return true;
    }

    private String getValue(final Channel channel, final Mapping mapping) {
        // Starts from the default. The DPT branch keeps the default when no address is found,
        // while PARAM, CHANNEL and ACTIVATION overwrite it, possibly with null. An unknown input
        // keeps the default.
        String value = mapping.getOutputDefaultValue();
        if (mapping.getInput() != null) {
            if (mapping.getInput().equals("DPT")) {
                // The input key must be a numeric catalog id; a non-numeric key throws
                // NumberFormatException.
                final DataPoint dpt = channel.getDataPointByCatalogId(Integer.parseInt(mapping.getInputKey()));
                int addr = -1;
                if (dpt != null && (addr = getFirstDomoveaAddress(dpt.getAddressSet())) != -1) {
                    // Addresses are written as lowercase hex without padding, e.g. address 2305
                    // becomes "901".
                    value = Integer.toHexString(addr);
                }
            } else if (mapping.getInput().equals("PARAM")) {
                value = getParameterValue(channel.getParameterList(), mapping.getInputKey(), mapping.getInputValue());
            } else if (mapping.getInput().equals("CHANNEL")) {
                value = channel.isExportable() ? channel.getName() : null;
            } else if (mapping.getInput().equals(DomoveaMapperConstants.ACTIVATION)) {
                value = channel.isExportable() ? Boolean.TRUE.toString() : null;
            }
        }
        return value;
    }

    /**
     * Writes only the DPT and PARAM kinds; any other kind, or a null value, leaves the device
     * unchanged. The device's address and metadata containers must already exist, since items are
     * added to them directly.
     */
    private void setParameterOrAddressToDevice(final Device device, final String key, final String value, final String kind) {
        if (value != null && kind != null) {
            if (kind.equals("DPT")) {
                final com.welvera.knxng.easyexport.domovea.entity.GroupAddress grpAddress = objectFactory.createGroupAddress();
                grpAddress.setName(key);
                grpAddress.setValue(value);
                device.getGroupAddresses().getGroupAddress().add(grpAddress);
            } else if (kind.equals("PARAM")) {
                final MetaDataProperty metaProperty = objectFactory.createMetaDataProperty();
                metaProperty.setName(key);
                metaProperty.setValue(value);
                device.getMetadataProperties().getMetaDataProperty().add(metaProperty);
            }
        }
    }

    /**
     * Works in two passes. The first takes the earliest address whose translated form falls in a
     * configured range. If none does, selectAddress picks one, which is translated if it is
     * extended. Returns -1 for a null or empty collection, or when the chosen address cannot be
     * translated.
     */
    private int getFirstDomoveaAddress(final Collection<GroupAddress> groupAddresses) {
        if (groupAddresses != null && !groupAddresses.isEmpty()) {
            int groupAddress = -1;
            for (final GroupAddress grpAddress : groupAddresses) {
                // Extended addresses are compared after coupler translation, so the value returned
                // is the translated address.
                groupAddress = getGroupAddressInDomoveaRange(grpAddress);
                if (groupAddress != -1) {
                    break;
                }
            }
            if (groupAddress == -1) {
                GroupAddress selectedGrpAddr = selectAddress(groupAddresses);
                if (selectedGrpAddr instanceof ExtendedGroupAddress) {
                    selectedGrpAddr = knxCouplerService.getFirstTranslation(selectedGrpAddr);
                }
                if (selectedGrpAddr != null) {
                    groupAddress = selectedGrpAddr.getAddress();
                } else {
                    logger.error("DeviceMapper : The group address is null");
                }
            }
            return groupAddress;
        }
        return -1;
    }

    /**
     * Example: with ranges {2048=4095}, address 2305 returns 2305 and address 100 returns -1. An
     * extended address with no translation also gives -1.
     */
    private int getGroupAddressInDomoveaRange(GroupAddress groupAddress) {
        int groupAddressValue = -1;
        if (groupAddress instanceof ExtendedGroupAddress) {
            groupAddress = knxCouplerService.getFirstTranslation(groupAddress);
        }
        if (groupAddress != null) {
            for (final Map.Entry<Integer, Integer> minMax : groupAddressRanges.entrySet()) {
                if (groupAddress.getAddress() >= minMax.getKey() && groupAddress.getAddress() <= minMax.getValue()) {
                    groupAddressValue = groupAddress.getAddress();
                    break;
                }
            }
        }
        return groupAddressValue;
    }

    /**
     * The loop has no break, so when several parameters share the key the last one wins. A key
     * with no match returns null.
     */
    private String getParameterValue(final List<Parameter> parameters, final String parameterKey, final List<InputValue> possibleValues) {
        String value = null;
        if (parameters == null || parameterKey == null) {
            return value;
        }
        for (final Parameter parameter : parameters) {
            if (parameter.getName().equals(parameterKey)) {
                value = String.valueOf(parameter.getValue());
                if (possibleValues != null && !possibleValues.isEmpty()) {
                    value = getValue(possibleValues, value);
                }
            }
        }
        return value;
    }

    /**
     * A single address skips the channel count lookup. It may still be an extended address without
     * translation, which the caller then logs as null.
     */
    private GroupAddress selectAddress(final Collection<GroupAddress> groupAddresses) {
        // special case we have only one address
        if (groupAddresses.size() == 1) {
            return groupAddresses.iterator().next();
        }

        return getLessUsedAddress(groupAddresses);
    }

    /**
     * Returns at once for an address used by exactly one channel. Otherwise it keeps the first
     * address with the lowest count, so ties follow iteration order. An extended address that the
     * coupler does not translate is passed over.
     */
    private GroupAddress getLessUsedAddress(final Collection<GroupAddress> groupAddresses) {
        int minChannelCountForAddress = -1;
        GroupAddress groupAddressWithLessChannels = null;
        for (final GroupAddress groupAddress : groupAddresses) {
            if (groupAddress instanceof ExtendedGroupAddress && knxCouplerService.getFirstTranslation(groupAddress) == null) {
                continue;
            }
            final int channelCountForAddress = getChannelCountForAddress(groupAddress);
            if (channelCountForAddress == 1) {
                return groupAddress;
            }
            if (minChannelCountForAddress == -1 || channelCountForAddress < minChannelCountForAddress) {
                minChannelCountForAddress = channelCountForAddress;
                groupAddressWithLessChannels = groupAddress;
            }
        }
        return groupAddressWithLessChannels;
    }

    /**
     * Queries the DAO once per distinct address and reuses the cached size afterwards. The lookup
     * relies on GroupAddress equality and hashing.
     */
    private int getChannelCountForAddress(final GroupAddress groupAddress) {
        if (!mapAddressChannelCount.containsKey(groupAddress)) {
            mapAddressChannelCount.put(groupAddress, channelDao.getChannelsByAddress(groupAddress).size());
        }
        return mapAddressChannelCount.get(groupAddress);
    }


    /**
     * Maps a raw parameter value to its export form through the first InputValue whose val equals
     * it. An unmatched value comes back unchanged, e.g. raw "3" with no entry for "3" stays "3".
     */
    private String getValue(final List<InputValue> possibleValues, String value) {
        for (final InputValue inputValue : possibleValues) {
            if (inputValue.getVal().equals(value)) {
                value = inputValue.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * The group key is the Long hash of the numeric location, which equals the location itself for
     * values within int range, e.g. "12" gives 12. A null location goes to group 1, and a
     * non-numeric one throws NumberFormatException. A null map or null device adds nothing.
     */
    protected void addDeviceToGroup(final String location, final Map<Integer, List<Device>> devicesInGroups, final Device device) {
        final int groupId = location == null ? 1 : new Long(Long.parseLong(location)).hashCode();
        if (devicesInGroups != null && device != null) {
            if (!devicesInGroups.containsKey(groupId)) {
                devicesInGroups.put(groupId, new ArrayList<>());
            }
            devicesInGroups.get(groupId).add(device);
        }
    }

    /**
     * When the name is blank, falls back to the catalog's commercial reference plus the product
     * index, e.g. "REF - 3". If the catalog has no entry, the blank or null name is returned as it
     * is.
     */
    protected String generateName(final Product product) {
        String prdName = product.getName();
        if (prdName == null || prdName.trim().isEmpty()) {
            final ProductCatalog productCatalog = catalogService.getProduct(product.getDD2ProductCatalogReference().toString(), product.getDD2().getRawChannelInfo());
            if (productCatalog != null) {
                prdName =  productCatalog.getCommercialReference() + " - " + product.getIndex();
            }
        }
        return prdName;
    }

    /**
     * Declared final so the constructor can call it without a subclass override running on a
     * partly built object.
     */
    public final void setGroupAddressRanges(final Map<Integer, Integer> groupAddressRanges) {
        if (groupAddressRanges == null) {
            logger.error("DeviceMapper: The groupAddressRanges parameter can not be null.");
            throw new InvalidParameterException("DeviceMapper: The groupAddressRanges parameter can not be null.");
        }
        this.groupAddressRanges = groupAddressRanges;
    }
}
