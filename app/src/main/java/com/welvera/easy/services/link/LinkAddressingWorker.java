/*
 * Declares the contract for creating and removing the links of a GroupLink, addressed either by
 * the link or by channel ids. Creation also takes milestone ids of groups and of products, and
 * every operation reports failure by throwing GroupLinkException.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.exception.GroupLinkException;

import java.util.Collection;
import java.util.List;

public interface LinkAddressingWorker {
    /**
     * Creates the links of the given GroupLink.
     */
    void createLinksOfGroupLink(GroupLink groupLink, Collection<Long> milestoneIdsOfGroups, Collection<Long> milestoneIdsOfProducts) throws GroupLinkException;

    void deleteGroupLink(GroupLink groupLink) throws GroupLinkException;

    void removeLinksOfChannels(Collection<Long> idsOfChannels) throws GroupLinkException;

    /**
     * Removes the given channels from the GroupLink.
     */
    void removeChannelsFromGrouplink(GroupLink groupLinkOfChannelInfos, List<Long> idsOfChannelInfos) throws GroupLinkException;

}
