package com.welvera.easy.services.relearning;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.product.Product;

/**
 * This service allow to relearn the configuration on KNX product from xsd mapping
 */
public interface RelearningChannelsOfProductService {

    /**
     * Relearns all parameters on a product,
     *
     * @param product a product to configure
     * @throws ChannelException if a parameter cannot be sent
     */
    void relearnProductConfigurationFromBus(Product product) throws ChannelException;

    /**
     * Meant to interrupt a relearning started by relearnProductConfigurationFromBus while it is
     * still in progress.
     */
    void stopRelearning();

}
