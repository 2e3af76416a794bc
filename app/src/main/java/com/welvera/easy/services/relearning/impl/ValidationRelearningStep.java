/*
 * Checks, after relearning, whether one group address sits on input datapoints of two different
 * channels whose connection codes share nothing, and reports such addresses. processList walks
 * every channel the DAO returns and sends each address of each non-empty input datapoint through
 * the two lookForPossibleGhostLink methods, where existChannelWithNonCompatibleCC and checkCC
 * decide the mismatch. Flagged addresses collect in groupAddressConflict, which also keeps an
 * address from being searched again. When the scan ends, one warning event lists them all. The
 * product list passed in is not read.
 */
package com.welvera.easy.services.relearning.impl;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.filter.ChannelGroupAddressPredicate;
import com.welvera.easy.channel.filter.ResourceFilterChannel;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(factory = "ValidationRelearningStepFactory")
public class ValidationRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private ChannelDAO channelDao;

    /**
     * Conflicting addresses, kept unique and in natural order by the TreeSet, so GroupAddress must
     * be Comparable and the warning lists addresses in that order; the set lives on the instance,
     * not per call.
     */
    private Set<GroupAddress> groupAddressConflict = new TreeSet<GroupAddress>();

    protected String getServiceDescription() {
        return "Product Relearning Process - Validating relearning";
    };

    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningValidatingEvent/";
    };

    @Override
    protected void processList(List<Product> input) {
        List<Channel> channels = channelDao.getChannels(null);
        for (Channel channel : channels) {
            for (DataPoint dataPoint : channel.getDatapointList()) {
                // Only input datapoints with at least one address can clash; outputs and
                // datapoints without addresses are skipped.
                if (dataPoint.isInput() && !CollectionUtils.isNullOrEmpty(dataPoint.getAddressSet())) {
                    lookForPossibleGhostLink(channel, dataPoint);
                }
            }
        }
        if (!groupAddressConflict.isEmpty()) {
            Map<String, Object> params = new HashMap<String, Object>();
            // With two conflicts A and B the value is A's toString, a semicolon, B's toString, a
            // semicolon, so a trailing semicolon is kept.
            String addressesAsString = "";
            for (GroupAddress groupAddress : groupAddressConflict) {
                addressesAsString += groupAddress.toString() + ";";
            }
            params.put("groupAddresses", addressesAsString);
            // postEvent delivers asynchronously through the eventAdmin field from the superclass,
            // so this method does not wait for handlers.
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/WARNING", params));
        }
    }

    private void lookForPossibleGhostLink(Channel channel, DataPoint dataPoint) {
        for (GroupAddress groupAddress : dataPoint.getAddressSet()) {
            // Already-flagged addresses are skipped, so each conflicting address is searched and
            // reported once per scan.
            if (!groupAddressConflict.contains(groupAddress)) {
                lookForPossibleGhostLink(groupAddress, dataPoint.getConnectionCodes(), channel.getId());
            }
        }
    }

    protected void process(ListIterator<Product> input) {
    }

    /**
     * Reloads the full channel list for every address, keeps the channels
     * ChannelGroupAddressPredicate accepts and excludes the datapoint's own channel by id; one
     * incompatible other channel is enough to flag the address.
     */
    private void lookForPossibleGhostLink(GroupAddress groupAddress, Collection<ConnectionCode> connectionCodes,
            Long channelId) {
        List<Predicate<MappableChannel>> predicates = new ArrayList<Predicate<MappableChannel>>();
        predicates.add(new ChannelGroupAddressPredicate(groupAddress, true));
        Collection<Channel> channelsWithSameAddress = new ResourceFilterChannel().filter(channelDao.getChannels(null),
                predicates);
        for (Channel channelWithSameAddress : channelsWithSameAddress) {
            if (!channelWithSameAddress.getId().equals(channelId)) {
                if (existChannelWithNonCompatibleCC(channelWithSameAddress, groupAddress, connectionCodes)) {
                    logger.error("Possible GroupAddress conflict on " + groupAddress.toString());
                    groupAddressConflict.add(groupAddress);
                }
            }
        }
    }

    /**
     * Returns true at the first input datapoint of the other channel that carries key and shares
     * no code with value. Example: value {A, B} against codes {C} gives checkCC false, so true
     * here; against {B, C} the shared B means that datapoint is compatible.
     */
    private boolean existChannelWithNonCompatibleCC(Channel channelWithSameAddress, GroupAddress key,
            Collection<ConnectionCode> value) {
        boolean exist = false;
        for (DataPoint dataPoint : channelWithSameAddress.getDatapointList()) {
            if (dataPoint.isInput() && !CollectionUtils.isNullOrEmpty(dataPoint.getAddressSet())) {
                if (dataPoint.getAddressSet().contains(key)) {
                    if (!checkCC(value, dataPoint.getConnectionCodes())) {
                        return true;
                    }
                }
            }
        }
        return exist;
    }

    /**
     * True when the collections share at least one element by equals; an empty side gives false,
     * which the caller treats as incompatible, and neither side may be null because both are
     * iterated.
     */
    private boolean checkCC(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
        for (ConnectionCode code : inputCodes) {
            for (ConnectionCode codeToCompare : outputsCodes) {
                if (code.equals(codeToCompare)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public RelearningProgressInfo getProgressInfo() {
        return relearningProgressInfo;
    }

    @Override
    protected void beforeProcess() {
        super.beforeProcess();
        // Progress info may be absent; when present, this step reports itself as FINALIZING after
        // the parent setup.
        if (relearningProgressInfo != null) {
            relearningProgressInfo.setRelearningStep(RelearningStepEnum.FINALIZING);
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) {
        // Clears the reference only if the departing service is the one held, so unbinding an old
        // instance after a new one was bound keeps the new one.
        if (channelDao == dao) {
            channelDao = null;
        }
    }

}
