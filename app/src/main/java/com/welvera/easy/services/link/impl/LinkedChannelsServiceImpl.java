package com.welvera.easy.services.link.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.link.LinkedChannelsService;
import com.welvera.easy.services.link.utils.LinkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LinkedChannelsService
 */
@Component
@Service(LinkedChannelsService.class)
public class LinkedChannelsServiceImpl implements LinkedChannelsService {

    /**
     * AD used to invoke channel dao
     */
    @Reference
    private ChannelDAO channelDAO;

    /**
     * AD used to invoke the GroupLinkHelper
     */
    @Reference
    private GroupLinkHelper groupLinkHelper;

    /**
     * AD used to invoke the ChannelUtils
     */
    @Reference
    private ChannelUtils channelUtils;

    /**
     * AD used to invoke the LinkUtils
     */
    @Reference
    private LinkUtils linkUtils;

    /**
     * logger
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * @see LinkedChannelsService#getChannels(java.lang.Long)
     */
    public Set<Long> getChannels(Long idChannel) {
        // Result always contains idChannel itself, followed by the ids of channels on the other
        // end of its links.
        ArrayList<Long> ids = new ArrayList<>();
        Set<Long> setIds = new HashSet<>();
        ids.add(idChannel);
        // Fetched once and used to pick the data point of the requested channel for each link.
        Channel channel = channelDAO.getChannel(idChannel);
        try {
            // ids holds only idChannel at this point, so only links of that channel are read. Ids
            // appended in the loop do not widen the query.
            List<Link> links = groupLinkHelper.getLinksOfChannels(ids);
            for (Link link : links) {
                DataPoint dataPoint = channelUtils.getDatapoint(link, channel);
                Channel linkedChannel = linkUtils.getLinkedChannel(link, dataPoint);
                ids.add(linkedChannel.getId());
            }
        } catch (GroupLinkException e) {
            // On failure, the ids gathered so far are still returned, always including idChannel.
            logger.error("Impossible to get linked channels", e);
        }
        // The set removes duplicates, such as a channel reached through several links.
        setIds.addAll(ids);
        return setIds;
    }

    /**
     * @param channelDAO the channelDAO to set
     */
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * @param dao the channelDAO to unset
     */
    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }

    /**
     * @param groupLinkHelper the groupLinkHelper to set
     */
    protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        this.groupLinkHelper = groupLinkHelper;
    }

    /**
     * @param helper the groupLinkHelper to unset
     */
    protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
        if (this.groupLinkHelper == helper) {
            this.groupLinkHelper = null;
        }
    }

    /**
     * @param channelUtils the channelUtils to set
     */
    protected void bindChannelUtils(ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    /**
     * @param utils the channelUtils to unset
     */
    protected void unbindChannelUtils(ChannelUtils utils) {
        if (this.channelUtils == utils) {
            this.channelUtils = null;
        }
    }

    /**
     * @param linkUtils the linkUtils to set
     */
    protected void bindLinkUtils(LinkUtils linkUtils) {
        this.linkUtils = linkUtils;
    }

    /**
     * @param utils the linkUtils to unset
     */
    protected void unbindLinkUtils(LinkUtils utils) {
        if (this.linkUtils == utils) {
            this.linkUtils = null;
        }
    }

}
