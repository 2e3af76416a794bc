/*
 * Declares tracking of newly detected products: adding, removing, clearing, checking by product
 * id, and looking one up by channel id.
 */
package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;

public interface RecentlyDetectedProductService {

	void clear();

	void addIfNewProduct(final Product product);

	void remove(final Long productId);

	Long getNewlyDetectedProductIdByChannelId(final Long channelId);

	boolean isNewProduct(final Long productId);

	boolean isEmpty();

}
