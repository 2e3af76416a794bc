/*
 * Restores a channel's state from the bus during relearning: the group addresses of its
 * datapoints, its supervision flag, its AJS function parameter and the parameters that depend on
 * that AJS. readGroupAddresses gets addresses keyed by DPT number from the KNX channel service and
 * attaches them to the matching datapoints. It then asks the supervision service to set the
 * exportable flag from them. The two parameter methods read values through the same service,
 * passing it the bundle context.
 */
package com.welvera.easy.services.relearning.utils;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.link.SupervisionLinkService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelearningChannelUtils {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ChannelKnxService channelKnxService;
    private GroupAddressRepository groupAddressRepository;
    private SupervisionLinkService supervisionService;
    private ChannelDAO channelDAO;
    private BundleContext bc;

    public RelearningChannelUtils(ChannelKnxService channelKnxService, GroupAddressRepository groupAddressRepository, SupervisionLinkService supervisionService, ChannelDAO channelDAO, BundleContext bc) {
        this.channelKnxService = channelKnxService;
        this.groupAddressRepository = groupAddressRepository;
        this.supervisionService = supervisionService;
        this.channelDAO = channelDAO;
        this.bc = bc;
    }

    public void readGroupAddresses(Channel channel) throws ChannelException {
        Map<Integer, Set<GroupAddress>> mapOfGroupAddressList = channelKnxService.readGroupAddress(channel);
        if (!CollectionUtils.isMapNullOrEmpty(mapOfGroupAddressList)) {
            for (DataPoint datapoint : channel.getDatapointList()) {
                // Datapoints are matched by DPT number, so datapoints sharing a number receive the
                // same set and the same GroupAddress objects; a number missing from the map yields
                // null, which is skipped.
                reassignGroupAddressesOnDatapoint(channel, mapOfGroupAddressList.get(datapoint.getDptNumber()), datapoint);
            }
        }
        // Runs even when the bus returned nothing, so supervision is judged on the datapoints as
        // they stand.
        setChannelSupervision(channel);
    }

    private void setChannelSupervision(Channel channel) {
        Boolean supervisedAccordingToGroupAddress = supervisionService.isSupervisedAccordingToGroupAddress(channel);
        // Null means the service gives no verdict, so the exportable flag keeps its current value.
        if (supervisedAccordingToGroupAddress != null) {
            channel.setExportable(supervisedAccordingToGroupAddress);
        }
    }

    private void reassignGroupAddressesOnDatapoint(Channel channel, Set<GroupAddress> listOfGroupAddress, DataPoint datapoint) {
        if (!CollectionUtils.isNullOrEmpty(listOfGroupAddress)) {
            for (GroupAddress addr : listOfGroupAddress) {
                // The type is set on the address object itself, so every datapoint holding that
                // object sees AUTO_LINK.
                if (groupAddressRepository.isInAutoLinksRange(addr)) {
                    addr.setType(TypeGroupAddress.AUTO_LINK);
                }
                // Only an address that is already an ExtendedGroupAddress, on an output datapoint
                // of a channel that is both SEC and RF, is replaced by a new one carrying this
                // channel's product serial number; every other address is added as read.
                if (isChannelSECRFAndDptOutput(channel, datapoint, addr)) {
                    datapoint.add(new ExtendedGroupAddress(addr.getAddress(), channel.getProductSerialNumber()));
                } else {
                    datapoint.add(addr);
                }
            }
        }
    }

    private boolean isChannelSECRFAndDptOutput(Channel channel, DataPoint d, GroupAddress addr) {
        return addr instanceof ExtendedGroupAddress && d.isOutput() && ProductProfile.SEC.equals(channel.getProductProfile())
                && MediaType.RF.equals(channel.getMediaType());
    }

    public BigDecimal readAjsValueOnBus(final GenericChannel channelAsGenericChannel) throws ChannelException {
        logger.debug("read ajs on bus");
        return channelKnxService.readParameterValueFromBus(channelAsGenericChannel, channelAsGenericChannel.getFunctionParameter(), bc);
    }

    public Map<Long, Parameter> createParametersByAjsAndReadValuesOnBus(ChannelCatalog channelCatalog, int ajs, int functionObjectIndex, GenericChannel channel) throws ChannelException {
        final Map<Long, Parameter> parameters = channelDAO.createParameters(channelCatalog, ajs, functionObjectIndex, channel.getPropertyId());
        for (Parameter p : parameters.values()) {
            // Parameters without a start index are not read and keep the values the DAO created
            // them with; a ChannelException on any read propagates and skips the remaining reads.
            if (p.getStartIndex() != null) {
                p.setValue(channelKnxService.readParameterValueFromBus(channel, p, bc));
            }
        }
        return parameters;
    }

}
