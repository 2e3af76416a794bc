/*
 * Mutable pair of a data point id and a group address, used as a map key by
 * ProductTablesWithCounters. Equality and hash both use the two fields, so changing either setter
 * value while the pair sits in a hash map leaves its entry unreachable.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.GroupAddress;

import java.util.Objects;

public class Association {

    private long datapointId;

    private GroupAddress groupAddress;

    /**
     * The id arrives as a boxed Long but is stored as a primitive long, so passing null throws
     * NullPointerException on unboxing.
     */
    public Association(Long datapointId, GroupAddress groupAddress) {
        this.datapointId = datapointId;
        this.groupAddress = groupAddress;
    }

    public long getDatapointId() {
        return datapointId;
    }

    public void setDatapointId(long datapointId) {
        this.datapointId = datapointId;
    }

    public GroupAddress getGroupAddress() {
        return groupAddress;
    }

    public void setGroupAddress(GroupAddress groupAddress) {
        this.groupAddress = groupAddress;
    }

    @Override
    public int hashCode() {
        return Objects.hash(datapointId, groupAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Association)) {
            return false;
        }
        Association other = (Association) obj;
        // Both longs are autoboxed and compared by value, so equal ids match.
        boolean result = Objects.equals(datapointId, other.datapointId);
        result &= Objects.equals(groupAddress, other.groupAddress);
        return result;
    }
}
