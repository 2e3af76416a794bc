/*
 * Immutable key for a link request, built from individual address, object index, property id,
 * group address, datapoint number and catalog id. Every field is final and takes part in both
 * hashCode and equals, so equal keys always hash alike. The hash is computed once by the
 * constructor and served from a cache afterwards, which makes the key cheap to use in hash maps
 * and sets.
 */
package com.welvera.easy.optimization;

import com.google.common.base.Objects;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;

public class LinkRequestIdWithoutType implements RequestId {

    private final IndividualAddress individualAddress;
    private final Integer objectIndex;
    private final Integer propertyId;
    private final GroupAddress groupAddress;
    private final Integer dptNumber;
    private final Integer dptCatalogId;

    /**
     * Cached hash; it is null only during construction, which is how hashCode knows it must
     * compute.
     */
    private final Integer hashCode;

    public LinkRequestIdWithoutType(IndividualAddress individualAddress, Integer objectIndex, Integer propertyId,
                                    GroupAddress groupAddress, Integer datapointNumber, int dptCatalogId) {
        this.individualAddress = individualAddress;
        this.objectIndex = objectIndex;
        this.propertyId = propertyId;
        this.groupAddress = groupAddress;
        this.dptNumber = datapointNumber;
        this.dptCatalogId = dptCatalogId;
        // This must be the last constructor step, after every field it hashes has been assigned.
        this.hashCode = hashCode();
    }

    @Override
    public int hashCode() {
        if (hashCode != null) {
            return hashCode;
        }
        final int prime = 31;
        int result = 1;
        // The fields are folded one after another with prime 31. With the five reference fields
        // null and dptCatalogId 0, each step adds 0, so the result is 31^6 = 887503681.
        result = prime * result + ((dptNumber == null) ? 0 : dptNumber.hashCode());
        result = prime * result + ((groupAddress == null) ? 0 : groupAddress.hashCode());
        result = prime * result + ((individualAddress == null) ? 0 : individualAddress.hashCode());
        result = prime * result + ((objectIndex == null) ? 0 : objectIndex.hashCode());
        result = prime * result + ((propertyId == null) ? 0 : propertyId.hashCode());
        result = prime * result + ((dptCatalogId == null) ? 0 : dptCatalogId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LinkRequestIdWithoutType)) {
            return false;
        }
        LinkRequestIdWithoutType other = (LinkRequestIdWithoutType) obj;
        // The six fields are compared null-safely in three pairs, and the &= chaining means any
        // mismatch yields false.
        boolean value = Objects.equal(this.dptNumber, other.dptNumber)
                && Objects.equal(this.groupAddress, other.groupAddress);
        value &= Objects.equal(this.individualAddress, other.individualAddress)
                && Objects.equal(this.objectIndex, other.objectIndex);
        return value &= Objects.equal(this.propertyId, other.propertyId)
                && Objects.equal(this.dptCatalogId, other.dptCatalogId);

    }
}
