package com.welvera.easy.services.link.utils;

import com.welvera.easy.address.GroupAddress;

import java.util.Collection;

/**
 * Callers pass candidate addresses. An address is released only if the implementation finds it
 * still unused.
 */
public interface GroupAddressUtils {

    /**
     * Suppress the unused group addresses for good.
     * 
     * @param groupAddresses group addresses to check and release if we can
     */
    public abstract void releaseUnusedGroupAddresses(Collection<GroupAddress> groupAddresses);

}
