package com.welvera.easy.services.channel;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.relearning.RelearningProgressInfo;

/**
 * Two entry points: the synchronous one also reports to a RelearningProgressInfo, the asynchronous
 * one takes only the product.
 */
public interface ProductChannelsCreator {
    /**
     * Create channels of product synchronously.
     *
     * @param product        the product
     * @param progressInfo   the relearning progress information bean
     */
    void createChannelsSynchronously(Product product, RelearningProgressInfo progressInfo);

    /**
     * Create channels of product asynchronously.
     *
     * @param product        the product
     */
    void createChannelsAsynchronously(Product product);
}
