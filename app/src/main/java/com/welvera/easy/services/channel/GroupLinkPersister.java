package com.welvera.easy.services.channel;

import com.welvera.easy.channel.MappableChannel;

import java.util.Collection;

/**
 * Extends Persister with one call that creates and persists group links for a collection of
 * mappable channels.
 */
public interface GroupLinkPersister extends Persister{
    void createGroupLinksAndPersist(Collection<MappableChannel> channelsMappable);
}
