/*
 * Key for a translation, made from a TP group address and an extended RF group address. Both
 * fields drive hashCode and equals, and Guava's null-safe helpers mean either address may be null.
 * The fields are protected so that TranslationRequestId can rebuild the hash with its extra type.
 */
package com.welvera.easy.optimization;

import com.google.common.base.Objects;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;

/**
 * Identifies a translation by technical parameters
 */
public class TranslationRequestIdWithoutType implements RequestId {

    protected final GroupAddress tpAddress;
    protected final ExtendedGroupAddress rfAddress;

    public TranslationRequestIdWithoutType(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) {
        this.tpAddress = tpAddress;
        this.rfAddress = rfAddress;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tpAddress, rfAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null obj fails this instanceof check, so no separate null test is needed.
        if (!(obj instanceof TranslationRequestIdWithoutType)) {
            return false;
        }
        TranslationRequestIdWithoutType other = (TranslationRequestIdWithoutType) obj;
        // Both addresses must match; two nulls count as equal.
        return Objects.equal(tpAddress, other.tpAddress) && Objects.equal(rfAddress, other.rfAddress);
    }
}
