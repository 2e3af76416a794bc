/*
 * Rebuilds every group link from the current channels: it deletes all stored group links, derives
 * new ones from all channels through GroupLinkHelper, and stores the result. The product list
 * passed to processList is not used, and the per-product hook is empty. Before processing, the
 * progress step is set to FINALIZING and both product counters are reset to zero.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * Instances come from the named component factory; the referenced services are set and cleared by
 * the bind/unbind pairs below.
 */
@Component(factory = "GroupLinkRelearningStepFactory")
public class GroupLinkRelearningStep extends AbstractGenericLinearWorkflowStep
        implements RelearningStep {

    @Reference
    private GroupLinkHelper groupLinkHelper;
    @Reference
    private GroupLinkDAO groupLinkDAO;
    @Reference
    private ChannelDAO channelDAO;

    protected String getServiceDescription() {
        return "Product Relearning Process - GroupLink relearning";
    }

    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningGroupLinksEvent/";
    }

    protected void process(ListIterator<Product> productIterator) {
    }

    @Override
    protected void processList(List<Product> products) {
        try {
            // Links are deleted before the new ones are built. If createLinks or update then
            // throws, the error is only logged and the deleted links are not restored.
            groupLinkDAO.deleteAll();
            // Channels are fetched with a null filter and copied into a new list typed as
            // MappableChannel so that they can be passed to createLinks.
            Collection<MappableChannel> channelsToLink = new ArrayList<>(channelDAO.getChannels(null));
            Collection<GroupLink> groupLinks = groupLinkHelper.createLinks(channelsToLink);
            groupLinkDAO.update(groupLinks);
        } catch (GroupLinkException | DAOException e) {
            logger.error("An error occurs during groupLinks relearning", e);
        }
    }

    @Override
    public RelearningProgressInfo getProgressInfo() {
        return relearningProgressInfo;
    }

    @Override
    protected void beforeProcess() {
        super.beforeProcess();
        // Both counters are reset to zero because this step never updates them while it runs.
        if (relearningProgressInfo != null) {
            relearningProgressInfo.setRelearningStep(RelearningStepEnum.FINALIZING);
            relearningProgressInfo.setScannedProductsCount(0);
            relearningProgressInfo.setRelearnedProductsCount(0);
        }
    }

    @SuppressWarnings("unused")
    protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        this.groupLinkHelper = groupLinkHelper;
    }

    @SuppressWarnings("unused")
    protected void unbindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        if (this.groupLinkHelper == groupLinkHelper) {
            this.groupLinkHelper = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
        this.groupLinkDAO = groupLinkDAO;
    }

    @SuppressWarnings("unused")
    protected void unbindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
        if (this.groupLinkDAO == groupLinkDAO) {
            this.groupLinkDAO = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    @SuppressWarnings("unused")
    protected void unbindChannelDAO(ChannelDAO channelDAO) {
        if (this.channelDAO == channelDAO) {
            this.channelDAO = null;
        }
    }
}
