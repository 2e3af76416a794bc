package com.welvera.easy.services.product;

import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;

public interface ProductDiscoveryWorker extends ProductWorker {

	/**
	 * Exposes progress counts in the same type DiscoveryManager returns.
	 */
	DiscoveryProgressInfo getDiscoveryProgressInfo();

	/**
	 * Gestion de la fin de la découverte de produits
	 */
	void finishDiscovery();

}
