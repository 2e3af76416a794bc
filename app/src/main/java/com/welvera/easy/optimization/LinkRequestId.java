/*
 * Request key that adds a request type string to the six technical fields compared by
 * LinkRequestIdWithoutType. Two keys that differ only in type are therefore distinct. Its hash is
 * computed once, at construction, and then reused.
 */
package com.welvera.easy.optimization;

import com.google.common.base.Objects;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;

public final class LinkRequestId extends LinkRequestIdWithoutType {

    private final String type;

    private final Integer hashCode;

    public LinkRequestId(IndividualAddress individualAddress, Integer objectIndex, Integer propertyId,
                         GroupAddress groupAddress, int datapoint, String type, int dptCatalogId) {
        super(individualAddress, objectIndex, propertyId, groupAddress, datapoint, dptCatalogId);
        this.type = type;
        // Runs after type is assigned, so the cached value includes type; on this call the field
        // is still null and hashCode computes instead of returning.
        this.hashCode = hashCode();
    }

    @Override
    public int hashCode() {
        if (hashCode != null) {
            return hashCode;
        }
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((type == null) ? 0 : type.hashCode());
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
        if (!(obj instanceof LinkRequestId)) {
            return false;
        }
        LinkRequestId other = (LinkRequestId) obj;
        // Equality needs the base class to agree on all six technical fields, and it also needs
        // the same type. Objects.equal treats two null types as equal.
        return other.canEqual(this) && super.equals(obj) && Objects.equal(this.type, other.type);
    }

    private boolean canEqual(Object other) {
        return other instanceof LinkRequestId;
    }

}
