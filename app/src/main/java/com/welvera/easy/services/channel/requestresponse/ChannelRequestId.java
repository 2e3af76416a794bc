/*
 * Immutable key for a channel request, built from a type, an individual address, a channel index,
 * an object index, a property id, a start index and a parameter count. Equality and hashing both
 * use all seven fields and treat nulls as matching values, so two ids built from the same values
 * collide in hash-based collections and compare equal. The hash is computed once in the
 * constructor and cached, which works only because every field is final.
 */
package com.welvera.easy.services.channel.requestresponse;

import com.google.common.base.Objects;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.optimization.RequestId;

public final class ChannelRequestId implements RequestId {

    private final IndividualAddress individualAddress;

    private final Integer objectIndex;

    private final Integer propertyId;

    private final Integer startIndex;

    private final String type;

    private final Integer nbParams;

    private final Integer channelIndex;

    /**
     * Cached hash value; it is null only while the constructor runs, before the assignment at its
     * end.
     */
    private final Integer hashCode;

    public ChannelRequestId(final String type, final IndividualAddress individualAddress, final Integer channelIndex,
            final Integer objectIndex, final Integer propertyId, final Integer startIndex, final Integer nbParams) {
        this.type = type;

        this.individualAddress = individualAddress;
        this.objectIndex = objectIndex;
        this.propertyId = propertyId;
        this.startIndex = startIndex;
        this.nbParams = nbParams;
        this.channelIndex = channelIndex;
        // At this point the cache is still null, so hashCode() computes the value from the fields
        // just set. It must stay the last step, because an earlier call would cache a hash that
        // misses later assignments.
        hashCode = hashCode();
    }

    @Override
    public int hashCode() {
        // Returns the cached value on every call after construction, so the field arithmetic below
        // runs only once per instance.
        if (hashCode != null) {
            return hashCode;
        }
        final int prime = 31;
        int result = 1;
        // Each field is folded in with multiplier 31, and a null field contributes 0. The int
        // arithmetic wraps silently, so large intermediate results are expected.
        result = prime * result + (individualAddress == null ? 0 : individualAddress.hashCode());

        result = prime * result + (objectIndex == null ? 0 : objectIndex.hashCode());

        result = prime * result + (propertyId == null ? 0 : propertyId.hashCode());

        result = prime * result + (startIndex == null ? 0 : startIndex.hashCode());

        result = prime * result + (type == null ? 0 : type.hashCode());

        result = prime * result + (nbParams == null ? 0 : nbParams.hashCode());

        result = prime * result + (channelIndex == null ? 0 : channelIndex.hashCode());

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ChannelRequestId)) {
            // calls is instance of to check null value
            return false;
        }

        final ChannelRequestId other = (ChannelRequestId) obj;

        // Guava's Objects.equal returns true for two nulls, which matches hashCode giving 0 for a
        // null field.
        boolean value = Objects.equal(individualAddress, other.individualAddress) && Objects.equal(objectIndex, other.objectIndex);

        value &= Objects.equal(propertyId, other.propertyId) && Objects.equal(startIndex, other.startIndex);

        value &= Objects.equal(type, other.type) && Objects.equal(nbParams, other.nbParams);

        value &= Objects.equal(channelIndex, other.channelIndex);

        return value;
    }

}
