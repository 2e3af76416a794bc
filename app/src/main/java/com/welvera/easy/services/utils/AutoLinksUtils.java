/*
 * Derives, for one channel, a map from catalog datapoint id to the group addresses declared by
 * that datapoint's auto links, and answers which of a DataPoint's addresses are of type AUTO_LINK.
 * buildAutoLinksDescription walks functions, then their datapoints, then each datapoint's links. A
 * link is kept when it has no parameter condition, or when the channel has a parameter matching
 * the condition's name and value. The addresses of the kept links become GroupAddress objects of
 * type AUTO_LINK, merged into one set per datapoint id.
 */
package com.welvera.easy.services.utils;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.services.catalog.Addresses;
import com.welvera.easy.services.catalog.AutoLinks;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoLinksUtils {

    private AutoLinksUtils() {
        //do nothing here, it's just utils class
    }

    public static Map<Integer, Set<GroupAddress>> buildAutoLinksDescription(Channel c, List<FunctionOfChannel> functionsOfChannel) {
        Map<Integer, Set<GroupAddress>> autolinksDescription = new HashMap<>();

        // A null or empty list returns a fresh, modifiable HashMap, while the normal path returns
        // an unmodifiable view. Callers therefore get different mutability depending on the input.
        if (CollectionUtils.isNullOrEmpty(functionsOfChannel)) {
            return autolinksDescription;
        }

        for (FunctionOfChannel foc : functionsOfChannel) {
            // Functions whose datapoint container or datapoint list is null are skipped without
            // adding a map entry.
            if (foc.getDatapoints() != null && foc.getDatapoints().getDatapoint() != null) {
                addGroupAddressToMap(c, foc, autolinksDescription);
            }
        }
        return Collections.unmodifiableMap(autolinksDescription);
    }

    private static void addGroupAddressToMap(Channel c, FunctionOfChannel foc, Map<Integer, Set<GroupAddress>> autolinksDescription) {
        for (DatapointOfChannel dp : foc.getDatapoints().getDatapoint()) {
            if (dp.getAutoLinks() != null && !CollectionUtils.isNullOrEmpty(dp.getAutoLinks().getLink())) {
                addGroupAddressToMap(c, autolinksDescription, dp);
            }
        }

    }

    private static void addGroupAddressToMap(Channel c, Map<Integer, Set<GroupAddress>> autolinksDescription, DatapointOfChannel dp) {
        for (AutoLinks.Link l : dp.getAutoLinks().getLink()) {
            if (canWriteAutoLinkAddress(c, l)) {
                // Sets accumulate per datapoint id across links. For example, two matching links
                // on datapoint 5 with addresses {A, B} and {B, C} leave {A, B, C}, with duplicates
                // collapsed as far as GroupAddress equality allows.
                Set<GroupAddress> groupAddressesSet = autolinksDescription.get(dp.getId());
                if (groupAddressesSet == null) {
                    groupAddressesSet = new HashSet<>();
                }
                groupAddressesSet.addAll(buildGroupAddressesSet(l.getAddresses().getAddress()));
                autolinksDescription.put(dp.getId(), groupAddressesSet);
            }
        }
    }

    private static Set<GroupAddress> buildGroupAddressesSet(List<Addresses.Address> listOfAddresses) {
        Set<GroupAddress> setOfGroupAddresses = new HashSet<>();
        for (Addresses.Address a : listOfAddresses) {
            // Each catalog address value is wrapped as a GroupAddress tagged AUTO_LINK, which is
            // the tag that datapointHasAutoLinkGroupAddress and extractAutoLinkGroupAddresses
            // later filter on.
            setOfGroupAddresses.add(new GroupAddress(a.getValue(), TypeGroupAddress.AUTO_LINK));
        }
        return setOfGroupAddresses;
    }

    private static boolean canWriteAutoLinkAddress(Channel c, AutoLinks.Link l) {
        // A condition applies only when both the name and the value are present. A matching
        // parameter must have exactly that name, and the toString of its value must equal the link
        // value, so an Integer parameter value 1 matches link value "1". If either part of the
        // condition is missing, the link always applies.
        if (l.getParameterName() != null && l.getParameterValue() != null) {
            for (Parameter param : c.getParameterList()) {
                if (param.getName().equals(l.getParameterName()) && param.getValue().toString().equals(l.getParameterValue())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Test if the current datapoint has an auto link group address.
     *
     * @return boolean if the datapoint has an auto link group address.
     */
    public static boolean datapointHasAutoLinkGroupAddress(DataPoint datapoint) {
        // Stops at the first AUTO_LINK address. An empty address set yields false.
        for (GroupAddress gp : datapoint.getAddressSet()) {
            if (TypeGroupAddress.AUTO_LINK.equals(gp.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collect the set of group addresses which are of type AUTO_LINK
     *
     * @return the collection of auto_link group addresses
     */
    public static Set<GroupAddress> extractAutoLinkGroupAddresses(DataPoint datapoint) {
        Set<GroupAddress> autoLinkGroupAddress = new HashSet<>();
        for (GroupAddress g : datapoint.getAddressSet()) {
            if (TypeGroupAddress.AUTO_LINK.equals(g.getType())) {
                autoLinkGroupAddress.add(g);
            }
        }
        return autoLinkGroupAddress;
    }

}
