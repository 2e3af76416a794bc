package com.welvera.easy.services.link;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.link.exception.GroupLinkException;

import java.util.Collection;
import java.util.List;

/**
 * Link removal fails with GroupLinkException. cleanAndRemove, prepareRemoval and
 * cleanGroupAddresses fail with ChannelException.
 */
public interface ChannelCleanerService {

    /**
     * Remove links of the given channels.
     *
     * @param channelsId the ids of the channels whose links are removed
     * @throws GroupLinkException
     */
    void removeLinks(Collection<Long> channelsId) throws GroupLinkException;

    /**
     * Remove all the channels link then remove the given channels.
     */
    void cleanAndRemove(List<Channel> channels) throws ChannelException;

    /**
     * Prepare the removal of the given channels.
     */
    void prepareRemoval(List<Channel> channels) throws ChannelException;

    /**
     * Remove all the group addresses on the given channel.
     * @param channelId
     * @throws ChannelException
     */
    void cleanGroupAddresses(Long channelId) throws ChannelException;
}
