package com.welvera.easy.services.link;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.product.Product;

import java.util.Collection;

/**
 * {@link AutomaticLinkService} manage the different link to apply on a channel.
 */
public interface AutomaticLinkService {

    boolean createOrUpdateAutolinks(Channel channel);
    
    /**
     * Products come in two collections, created and modified.
     */
    void configureEnergyManagers(Collection<Product> created, Collection<Product> modified);
}
