package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

/**
 * Service for default link operations.
 */
public interface DefaultLinkService {

    /**
     * Initialize default links for the channels of the product.
     */
    boolean initializeDefaultLinks(Channel channelof);

    /**
     * Overload for a known catalog entry; returns nothing, whereas the Channel overload returns a
     * boolean.
     */
    void initializeDefaultLinks(final MappableChannel channel, ChannelOfProduct channelOfProduct, ChannelCatalog channelCatalog);
}
