package com.welvera.easy.services.product;

import com.welvera.easy.common.DiscoveryState;

public interface ProductWorker extends Runnable {

	/* Permet de killer la recheche de produit */
	void stop();

	DiscoveryState getState();

	/**
	 * Identifies the exclusive operation this worker belongs to.
	 */
	String getExclusiveOperationKey();

}
