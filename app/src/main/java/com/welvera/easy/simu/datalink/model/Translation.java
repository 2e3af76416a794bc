/*
 * Extended group address paired with a second two-byte GroupAddress, tpAddress, read and written
 * as ten bytes: the first eight go to the superclass, the last two to tpAddress. getBytes rebuilds
 * that layout, and equality and hash cover both parts.
 */
package com.welvera.easy.simu.datalink.model;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class Translation extends ExtendedGroupAddress {

    private GroupAddress tpAddress;
    
    public Translation(byte[] translation) {
        // Input shorter than eight bytes makes copyOfRange throw; eight or nine bytes are padded
        // with zeros, and bytes past the tenth are ignored.
        super(Arrays.copyOf(translation, 8));
        this.tpAddress = new GroupAddress(Arrays.copyOfRange(translation, 8, 10));
    }

    @Override
    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.put(super.getBytes());
        buffer.put(tpAddress.getBytes());
        return buffer.array();
    }
    
    @Override
    public String toString() {
        return super.toString() + ":" + tpAddress;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((tpAddress == null) ? 0 : tpAddress.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        // Only another Translation can match, so a plain ExtendedGroupAddress never equals it from
        // this side.
        if (obj instanceof Translation) {
            Translation other = (Translation) obj;
            result = super.equals(other) && Objects.equals(this.tpAddress, other.tpAddress);
        }
        return result;
    }
}
