/*
 * Tracks net reference counts of group addresses, associations (data point id plus group address)
 * and serial numbers as add and remove requests are fed in through addInfos. getProductSize then
 * turns each map into the number of keys whose count is above zero. Adds increment and removes
 * decrement the same keys, so an add followed by a remove of the same pair leaves that key at
 * zero, which is not counted.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.common.SerialNumber;

import java.util.HashMap;
import java.util.Map;

public class ProductTablesWithCounters {

    /**
     * Keys whose count falls to zero or below stay in the map but no longer count toward the size.
     */
    private Map<GroupAddress, Integer> groupAddresses = new HashMap<>();

    private Map<Association, Integer> associations = new HashMap<>();

    private Map<SerialNumber, Integer> serialNumbers = new HashMap<>();

    /**
     * Add infos for the association computing.
     * 
     * @param addRequest true to count the group address, association and serial number in
     * @param removeRequest true to count them out, used only when addRequest is false
     */
    public void addInfos(Long databaseId, GroupAddress groupAddress, boolean addRequest, boolean removeRequest) {
        // Adding takes priority: removeRequest is checked only when addRequest is false, and when
        // both are false nothing changes. The serial number is counted only for an
        // ExtendedGroupAddress.
        if (addRequest) {
            addGroupAddress(groupAddress);
            addAssociation(new Association(databaseId, groupAddress));
            if (groupAddress instanceof ExtendedGroupAddress) {
                addSerialNumber(((ExtendedGroupAddress) groupAddress).getSerialNumber());
            }
        } else if (removeRequest) {
            removeGroupAddress(groupAddress);
            // This new Association equals the one built on add, because equality is by value, so
            // the decrement lands on the same key.
            removeAssociation(new Association(databaseId, groupAddress));
            if (groupAddress instanceof ExtendedGroupAddress) {
                removeSerialNumber(((ExtendedGroupAddress) groupAddress).getSerialNumber());
            }
        } 
    }

    public Map<GroupAddress, Integer> getGroupAddresses() {
        return groupAddresses;
    }

    /**
     * Replaces the map wholesale, and later addInfos calls mutate the map that was passed in.
     */
    public void setGroupAddresses(Map<GroupAddress, Integer> groupAddresses) {
        this.groupAddresses = groupAddresses;
    }

    public Map<Association, Integer> getAssociations() {
        return associations;
    }

    public void setAssociations(Map<Association, Integer> associations) {
        this.associations = associations;
    }

    public Map<SerialNumber, Integer> getSerialNumbers() {
        return serialNumbers;
    }

    public void setSerialNumbers(Map<SerialNumber, Integer> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }

    private void addGroupAddress(GroupAddress groupAddress) {
        Integer counter = groupAddresses.get(groupAddress);
        if (counter == null) {
            counter = 0;
        }
        // A missing key starts from 0, so the first add stores 1.
        groupAddresses.put(groupAddress, ++counter);
    }
    
    private void removeGroupAddress(GroupAddress groupAddress) {
        Integer counter = groupAddresses.get(groupAddress);
        if (counter == null) {
            counter = 0;
        }
        // Removing a key that was never added stores -1, so a later add brings it only back to 0,
        // and getNb does not count it.
        groupAddresses.put(groupAddress, --counter);
    }

    private void addAssociation(Association association) {
        Integer counter = associations.get(association);
        if (counter == null) {
            counter = 0;
        }
        associations.put(association, ++counter);
    }

    private void removeAssociation(Association association) {
        Integer counter = associations.get(association);
        if (counter == null) {
            counter = 0;
        }
        associations.put(association, --counter);
    }

    private void addSerialNumber(SerialNumber serialNumber) {
        Integer counter = serialNumbers.get(serialNumber);
        if (counter == null) {
            counter = 0;
        }
        serialNumbers.put(serialNumber, ++counter);
    }

    private void removeSerialNumber(SerialNumber serialNumber) {
        Integer counter = serialNumbers.get(serialNumber);
        if (counter == null) {
            counter = 0;
        }
        serialNumbers.put(serialNumber, --counter);
    }

    /**
     * Example: addInfos(7, ga, true, false) twice plus addInfos(8, ga, true, false) once gives
     * groupAddresses {ga: 3}, which counts as 1, and associations {(7, ga): 2, (8, ga): 1}, which
     * counts as 2. Every field is overwritten, so the MAX_VALUE defaults never survive.
     */
    public ProductSize getProductSize() {
        ProductSize productSize = new ProductSize();
        productSize.setNbGroupAddress(getNb(groupAddresses));
        productSize.setNbAssociation(getNb(associations));
        productSize.setNbSerialNumber(getNb(serialNumbers));
        return productSize;
    }

    /**
     * Counts entries with a value above zero, so an empty map gives 0.
     */
    private <T> Integer getNb(Map<T, Integer> map) {
        Integer nb = 0;
        for (Map.Entry<T, Integer> entry : map.entrySet()) {
            if (entry.getValue() > 0) {
                nb++;
            }
        }
        return nb;
    }
}
