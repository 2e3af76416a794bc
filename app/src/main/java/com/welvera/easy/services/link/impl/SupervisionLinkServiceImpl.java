/*
 * Adds or removes supervision group addresses on a channel's datapoints when the channel's
 * exportable flag changes. Changes are queued in a link session that is opened under a name,
 * filled, then flushed in a finally block, so work queued before an addressing failure is still
 * flushed. On transmitting datapoints the supervision address is made unique, either by
 * re-optimizing their existing links or by replacing the address. RF channels also get
 * translations and domovea RF-RF link supervision. The two session-opening methods are
 * synchronized on the instance, so their sessions never interleave on one object.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.link.DomoveaAddressingWorker;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.link.SupervisionLinkService;
import com.welvera.easy.services.link.utils.GroupAddressUtils;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(SupervisionLinkService.class)
public class SupervisionLinkServiceImpl extends AbstractSupervisionAddressService implements SupervisionLinkService {
    @Reference
    private LinkUtils linkUtils;
    @Reference
    private ChannelUtils channelUtils;
    @Reference
    private LinkManager linkManager;
    @Reference
    private GroupLinkDAO linkDAO;
    @Reference
    private DomoveaAddressingWorker domoveaAddressingWorker;
    @Reference
    private LinkSessionManager linkRequestManagerFactory;
    @Reference
    private GroupAddressUtils groupAddressUtils;

    /**
     * Datapoints that are not supervisable are skipped. With no supervision address, one is
     * generated and added with its translation. An output datapoint whose address is not used by
     * one unique transmitter gets a unique address. Otherwise an RF channel re-adds the
     * translation for the existing address. RF channels then get RF-RF link supervision, whichever
     * branch ran. An AddressingException from addTranslation or addRfRfLinksSupervision stops the
     * loop, leaving later datapoints unprocessed.
     */
    public synchronized void addExportableFlag(Channel channel) {
        try {
            linkRequestManagerFactory.open("addExportableFlag");
            for (DataPoint dp : channel.getDatapointList()) {
                if (!dp.isSupervisable()) {
                    continue;
                }
                GroupAddress supervisionAddress = extractSupervisionAddress(dp);
                if (supervisionAddress == null) {
                    addSupervisionAddressAndTranslation(channel, dp);

                } else if ((supervisionAddress != null) && (dp.isOutput())
                        && (!channelUtils.isAddressUsedByOneUniqueTransmitter(supervisionAddress))) {
                    setUniqueSupervisionGroupAddress(channel, dp, supervisionAddress);
                } else if (MediaType.RF.equals(channel.getMediaType())) {
                    linkRequestManagerFactory.getLinkRequestManager().addTranslation(channel, dp, supervisionAddress);
                }
                if (MediaType.RF.equals(channel.getMediaType())) {
                    domoveaAddressingWorker.addRfRfLinksSupervision(channel, dp);
                }
            }
        } catch (AddressingException e) {
            logger.error("Error creating domovea addresses for rf-rf links", e);
        } finally {
            // This flushes even after a logged AddressingException, so changes queued for earlier
            // datapoints are kept.
            linkRequestManagerFactory.flush();
        }
    }

    /**
     * Non-supervisable channels are left untouched. Removal passes modifyChannel as true, so the
     * whole session is flushed, including changes to this channel.
     */
    @Override
    public void addOrRemoveExportableInfos(Channel channel) throws AddressingException {
        if (channel.isSupervisable()) {
            if (channel.isExportable()) {
                addExportableFlag(channel);
            } else {
                removeExportableFlag(channel, true);
            }
        }
    }

    /**
     * When the datapoint already has links, making the address unique is left to optimizeAddresses
     * over those links. Only a datapoint without links has its address replaced here.
     */
    private void setUniqueSupervisionGroupAddress(Channel channel, DataPoint dp, GroupAddress groupAddress) {
        Collection<Link> linksOfDatapoint = linkUtils.getLinksOfDatapoint(dp.getId());
        if (!CollectionUtils.isNullOrEmpty(linksOfDatapoint)) {
            linkManager.optimizeAddresses(linksOfDatapoint);
        } else {
            setUniqueAddressWithNoLink(channel, dp, groupAddress);
        }
    }

    /**
     * The order matters: the old address is removed from the datapoint, then its translation, and
     * only then is a new address generated and added. A failure removing the translation is
     * logged, and the new address is still added.
     */
    private void setUniqueAddressWithNoLink(Channel channel, DataPoint dp, GroupAddress groupAddress) {
        removeSupervisionGroupAddressesUsingRequest(channel, dp, groupAddress);
        try {
            linkRequestManagerFactory.getLinkRequestManager().removeTranslation(dp.getId(), channel.getProductId());
        } catch (AddressingException e) {
            logger.error("Error when removing translation of datpoint {}", dp.getId(), e);
        }
        addSupervisionAddressAndTranslation(channel, dp);
    }

    /**
     * Output datapoints are handled as transmitters. Every other datapoint is treated as a
     * receiver, and the address removed from it is collected. With modifyChannel false, the
     * session is flushed through flushExcept with this channel's id instead of a full flush.
     */
    @Override
    public synchronized void removeExportableFlag(Channel channel, boolean modifyChannel) {
        try {
            linkRequestManagerFactory.open("removeExportableFlag");
            Collection<GroupAddress> removedAddresses = new HashSet<>();
            for (DataPoint dp : channel.getDatapointList()) {
                if (dp.isOutput()) {
                    removeFlagFromTransmitter(channel, dp);
                } else {
                    GroupAddress removedAddress = removeSupervisionAddressFromReceiver(channel, dp);
                    if (removedAddress != null) {
                        removedAddresses.add(removedAddress);
                    }
                }
            }
            // Runs once after the loop over all removed receiver addresses. The HashSet holds an
            // address once even when several datapoints shared it. An unchecked exception in the
            // loop skips this step, while the finally block still flushes.
            groupAddressUtils.releaseUnusedGroupAddresses(removedAddresses);
        } finally {
            if (modifyChannel) {
                linkRequestManagerFactory.flush();
            } else {
                linkRequestManagerFactory.flushExcept(Arrays.asList(channel.getId()));
            }
        }
    }

    /**
     * Links are read before any RF step so the same collection drives both the translation
     * decision and the final optimization. RF supervision errors are logged and do not stop the
     * translation removal. Optimization runs for every medium.
     */
    private void removeFlagFromTransmitter(Channel channel, DataPoint dp) {
        Collection<Link> linksOfDatapoint = linkUtils.getLinksOfDatapoint(dp.getId());
        if (MediaType.RF.equals(channel.getMediaType())) {
            try {
                domoveaAddressingWorker.removeRfRfLinksSupervision(channel, dp);
            } catch (AddressingException e) {
                logger.error("error while removing domovea addresses from RF-RF links", e);
            }
            removeTranslation(channel, dp, linksOfDatapoint);
        }

        linkManager.optimizeAddresses(linksOfDatapoint);
    }

    /**
     * Returns the receiver's supervision address even when removing it failed, since the exception
     * is only logged; it returns null when the receiver has none. The address is removed from the
     * datapoint first, then its translation for the channel's product.
     */
    private GroupAddress removeSupervisionAddressFromReceiver(Channel channel, DataPoint dp) {
        GroupAddress supervisionAddress = extractSupervisionAddressFromReceiver(dp);
        if (supervisionAddress != null) {
            try {
                linkRequestManagerFactory.getLinkRequestManager()
                        .removeSupervisionAddressFromDatapoint(supervisionAddress, channel, dp);
                linkRequestManagerFactory.getLinkRequestManager()
                        .removeTranslation(supervisionAddress, channel.getProductId());
            } catch (AddressingException e) {
                logger.error("error while removing translation", e);
            }
        }
        return supervisionAddress;
    }

    /**
     * The translation is removed only when the datapoint has no links or all of its links join the
     * same media. Links that mix media keep it.
     */
    private void removeTranslation(Channel channel, DataPoint outputDatapoint, Collection<Link> linksOfDatapoint) {
        if (CollectionUtils.isNullOrEmpty(linksOfDatapoint) || linkUtils.areAllLinksBetweenSameMedia(linksOfDatapoint)) {
            try {
                linkRequestManagerFactory.getLinkRequestManager()
                        .removeTranslation(outputDatapoint.getId(), channel.getProductId());
            } catch (AddressingException e) {
                logger.error("error while removing translation", e);
            }
        }
    }

    private void removeSupervisionGroupAddressesUsingRequest(final Channel channel, final DataPoint inputDatapoint,
                                                             final GroupAddress supervisionAddress) {
        try {
            linkRequestManagerFactory.getLinkRequestManager()
                    .removeSupervisionAddressFromDatapoint(supervisionAddress, channel, inputDatapoint);
        } catch (AddressingException e1) {
            logger.error("error while removing supervision address", e1);
        }
    }

    /**
     * Delegates to the groupAddressRepository inherited from the base class.
     */
    public boolean isASupervisionGroupAddress(GroupAddress groupAddress) {
        return groupAddressRepository.isASupervisionGroupAddress(groupAddress);
    }

    /**
     * Only the first datapoint that is both input and supervisable decides the result. It gives
     * true when any of its addresses is a supervision address and false otherwise, and later
     * datapoints are never examined. Null means the channel has no such datapoint, so callers must
     * handle three outcomes.
     */
    @Override
    public Boolean isSupervisedAccordingToGroupAddress(Channel channel) {
        for (DataPoint dp : channel.getDatapointList()) {
            if (dp.isInput() && dp.isSupervisable()) {
                for (GroupAddress groupAddress : dp.getAddressSet()) {
                    if (groupAddressRepository.isASupervisionGroupAddress(groupAddress)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return null;
    }

    /**
     * Addresses are read through the current session's link request manager.
     */
    @Override
    protected Collection<GroupAddress> getAddresses(Long datapointId) {
        return linkRequestManagerFactory.getLinkRequestManager().getAddresses(datapointId);
    }

    /**
     * The generated address is queued with its translation under the request name
     * addGroupAddressSupervision. On AddressingException the channel is marked not exportable
     * instead of the error propagating, so callers see the failure only through that flag.
     */
    @Override
    protected void addSupervisionAddressAndTranslation(Channel channel, DataPoint datapoint) {
        try {
            GroupAddress generatedSupervisionGroupAddress = generateGroupAddressForSupervision(channel, datapoint);

            linkRequestManagerFactory.getLinkRequestManager()
                    .addAddressToDatapointWithTranslation(channel, datapoint, generatedSupervisionGroupAddress,
                            "addGroupAddressSupervision");
        } catch (AddressingException e) {
            logger.error("Impossible to add supervision groupaddress to the requestManager", e);
            channel.setExportable(false);
        }
    }

    /**
     * Each unbind clears its field only when the same instance is passed, so a replacement bound
     * first is not lost.
     */
    protected void bindLinkUtils(LinkUtils linkUtils) {
        this.linkUtils = linkUtils;
    }

    protected void unbindLinkUtils(LinkUtils linkUtils) {
        if (this.linkUtils == linkUtils) {
            this.linkUtils = null;
        }
    }

    protected void bindChannelUtils(ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    protected void unbindChannelUtils(ChannelUtils channelUtils) {
        if (this.channelUtils == channelUtils) {
            this.channelUtils = null;
        }
    }

    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(LinkManager linkManager) {
        if (this.linkManager == linkManager) {
            this.linkManager = null;
        }
    }

    protected void bindLinkDAO(GroupLinkDAO linkDAO) {
        this.linkDAO = linkDAO;
    }

    protected void unbindLinkDAO(GroupLinkDAO linkDAO) {
        if (this.linkDAO == linkDAO) {
            this.linkDAO = null;
        }
    }

    protected void bindDomoveaAddressingWorker(DomoveaAddressingWorker domoveaAddressingWorker) {
        this.domoveaAddressingWorker = domoveaAddressingWorker;
    }

    protected void unbindDomoveaAddressingWorker(DomoveaAddressingWorker domoveaAddressingWorker) {
        if (this.domoveaAddressingWorker == domoveaAddressingWorker) {
            this.domoveaAddressingWorker = null;
        }
    }

    protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    protected void unbindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
        if (this.linkRequestManagerFactory == linkRequestManagerFactory) {
            this.linkRequestManagerFactory = null;
        }
    }

    protected void bindGroupAddressUtils(GroupAddressUtils groupAddressUtils) {
        this.groupAddressUtils = groupAddressUtils;
    }

    protected void unbindGroupAddressUtils(GroupAddressUtils groupAddressUtils) {
        if (this.groupAddressUtils == groupAddressUtils) {
            this.groupAddressUtils = null;
        }
    }
}
