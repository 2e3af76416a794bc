/*
 * Declares the decisions taken when a group address changes on a channel's data point. Given the
 * channel's automatic links and group links, it picks the AddressModificationType that applies
 * when a group address is created or removed. It also decides whether a translation should be
 * removed for a linked channel, given such a type. Each method may throw AddressingException.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.link.Link;

import java.util.Collection;

public interface AddressModificationManager {

    AddressModificationType getAddressModificationOnCreation(Channel channel, Collection<Link> autoLinks, DataPoint dataPoint,
            GroupAddress groupAddress, Collection<Link> groupLinks) throws AddressingException;

    boolean translationShouldBeRemoved(Channel channel, DataPoint dataPoint, GroupAddress groupAddressToRemove, Channel linkedChannel,
            AddressModificationType addressModificationType, Collection<Link> groupLinks) throws AddressingException;

    AddressModificationType getAddressModificationTypeOnRemoval(Channel channel, Collection<Link> autoLinks, DataPoint dataPoint,
            GroupAddress groupAddress) throws AddressingException;

}
