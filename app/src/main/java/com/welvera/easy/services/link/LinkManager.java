package com.welvera.easy.services.link;

import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;

import java.util.Collection;

public interface LinkManager {

    /**
     * Optimize and create addresses created by the {@link LinkService}.
     */
    void optimizeAddresses(Collection<Link> newLinks);

    /**
     * Remove the given links.
     * @param removedLinks the links to remove
     * @throws GroupLinkException
     */
    void removeLinks(Collection<Link> removedLinks) throws GroupLinkException;

    /**
     * Creates the links of the given channels.
     * @param channelIds
     * @param groupAddresses
     */
    void createLinks(Collection<Long> channelIds, Collection<Long> groupAddresses);

    /**
     * Cancel links that are waiting to be downloaded
     */
    void stop();

    /**
     * Create/update group links between the source channels and the destination channels.
     * @param sourceChannelIds
     * @param destinationChannelsId
     * @throws GroupLinkException
     */
    void createGroupLinks(Collection<Long> sourceChannelIds, Collection<Long> destinationChannelsId) throws GroupLinkException;

    /**
     * Takes channel ids, whereas removeLinks takes the Link objects themselves.
     */
    void removeLinksOfChannels(Collection<Long> channelsId) throws GroupLinkException;

	/**
	 * Takes existing GroupLink objects rather than the channel ids createGroupLinks uses.
	 */
	void updateGroupLinks(Collection<GroupLink> updateGroupLinks) throws GroupLinkException;
}
