package com.welvera.easy.services.channel;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Link lookup and creation across channels; lookup and create methods throw GroupLinkException,
 * while checkoutUserFunctions declares none.
 */
public interface GroupLinkHelper {
    /**
     * Traverse all links for channels specified as parameter and return all found links.
     *
     * @param channelIds the channel ids of the channels to check
     * @return all links available in the channels
     */
    List<Link> getLinksOfChannels(Collection<Long> channelIds) throws GroupLinkException;

    /**
     * Get all links from the channels as a list where the provided link is excluded.
     */
    List<Link> getLinksOfChannels(GroupLink groupLink, final Collection<Long> channelIds) throws GroupLinkException;

    /**
     * Init all link objects of channels without assigned group addresses.
     */
    List<Link> initLinksWithoutAddress(Collection<Long> channelIds, Collection<Long> linkedLinkObjectIds) throws GroupLinkException;


    /**
     * Verify integrity of functionalBlocks and links.
     */
    void checkoutUserFunctions(Collection<MappableChannel> mappableChannels, Collection<GroupLink> groupLinks);

    /**
     * Three overloads: channels only; plus a partial map from ExtendedGroupAddress to
     * GroupAddress; plus a destination serial number.
     */
    Collection<GroupLink> createLinks(final Collection<MappableChannel> selectedMapableChannels) throws GroupLinkException;

    Collection<GroupLink> createLinks(final Collection<MappableChannel> importedChannels, Map<ExtendedGroupAddress, GroupAddress> addressBookPartial) throws GroupLinkException;

    Collection<GroupLink> createLinks(final Collection<MappableChannel> importedChannels, Map<ExtendedGroupAddress, GroupAddress> addressBookPartial,SerialNumber destinationSerialNumber) throws GroupLinkException;
}
