/*
 * Declares a cache of group address changes: addresses added to or removed from data points by id,
 * translations from extended to stored group addresses, lookup of transmitters by address, and
 * clean to reset it.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.DataPoint;

import java.util.Collection;

public interface ModifiedAddressesCacher {
    boolean addAddressToDatapoint(Long dataPointId, GroupAddress destinationGroupAddress);

    boolean removeAddressToDatapoint(Long dataPointFromId, GroupAddress address);

    Collection<GroupAddress> getAddresses(Long dataPointId);

    GroupAddress getFirstTranslation(GroupAddress writingAddress);

    GroupAddress putTranslation(ExtendedGroupAddress extendedGroupAddr, GroupAddress storedGroupAddr);

    GroupAddress removeTranslation(GroupAddress storedGroupAddr);

    Collection<DataPoint> getTransmittersWithAddress(GroupAddress destinationGroupAddress);

    void clean();

}
