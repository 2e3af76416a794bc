package com.welvera.easy.services.product;

import com.welvera.easy.product.exception.ProductException;

/**
 * Starts the known, unknown TP and unknown RF reset processes, plus coupler and single-product
 * resets. State and type describe the running worker, and the type is null when none is started.
 */
public interface ResetManager {

	/**
	 * Remettre tous les produits configurés à l'état factory
	 */
	void startHardResetKnownProductsProcess();

	/**
	 * Remettre tous les produits inconnus Tp à l'état factory.
	 */
	void startHardResetUnknownTpProductsProcess();

	/**
	 * Remise de tous les adresses rf à 0.
	 */
	void startHardResetUnknownRfProductsProcess();

	/**
	 * Remettre le coupler à l'état usine
	 */
	void resetCoupler();

	/**
	 * Remettre un produit à l'état usine
	 *
	 * @param resetProductId
	 * @throws ProductException
	 */
	void resetProduct(final Long resetProductId) throws ProductException;

	/**
	 * Retourne l'état du {@link ProductWorker} en cours d'execution.
	 *
	 * @return l'état
	 */
	int getMasterResetState();

	/**
	 * Retourne le type de reset en cours d'execution.
	 *
	 * @return le type de reset ou <code>null</code> si aucun thread n'est démarré.
	 */
	String getMasterResetType();

}
