/*
 * Translation key that adds a request type to the two addresses compared by
 * TranslationRequestIdWithoutType.
 */
package com.welvera.easy.optimization;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;

import java.util.Objects;

public class TranslationRequestId extends TranslationRequestIdWithoutType{

    private final String type;
    public TranslationRequestId(ExtendedGroupAddress rfAddress,GroupAddress tpAddress, String type) {
        super(rfAddress, tpAddress);
        this.type = type;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two addresses plus type, so it stays consistent with equals.
        return  Objects.hash(tpAddress, rfAddress, type);
    }

    @Override
    public boolean equals(Object obj) {
       // A null or a plain TranslationRequestIdWithoutType fails here. Otherwise the addresses are
       // compared by super and the type is compared null-safely.
       if(!(obj instanceof TranslationRequestId)){
           return false;
       }
       return super.equals(obj) && Objects.equals(this.type, ((TranslationRequestId)obj).type);
    }
}
