package com.welvera.easy.services.product;

import com.welvera.easy.product.exception.ProductException;

import org.joda.time.DateTime;

/**
 * Sets, reads and toggles cyclic discovery, and reports its last run date. The period is a boxed
 * Long here but a primitive long in CyclicDiscoveryConfiguration, so a null period cannot be
 * stored there unchanged.
 */
public interface CyclicDiscoveryManager {

	/**
	 * Changer le temps du delai de la découverte cyclique
	 *
	 * @param period
	 *            le délai de la découverte cyclique
	 * @exception ProductException
	 *                Si une erreur se produit lors de la sauvegarde de la valeur
	 */
	void setCyclicDiscoveryPeriod(final Long period) throws ProductException;

	/**
	 * Activé le mode déboucle de la découverte cyclique
	 *
	 * @exception ProductException
	 *                Si une erreur se produit lors du swapping
	 */
	void enableCyclicDiscovery() throws ProductException;

	/**
	 * desactivé le mode déboucle de la découverte cyclique
	 *
	 * @exception ProductException
	 *                Si une erreur se produit lors du swapping
	 */
	void disableCyclicDiscovery() throws ProductException;

	/**
	 * Retourner le temps du delai de la découverte cyclique
	 */
	Long getCyclicDiscoveryPeriod();

	/**
	 * Retourner la date de la dernière découverte cyclique
	 */
	DateTime getLastCyclicDiscoveryDate();

	/**
	 * Retourner the État de la découverte cyclique
	 *
	 * @return true si la découverte cyclique est activé
	 */
	boolean isCyclicDiscoveryEnabled();

	/**
	 * Activer ou étendre la période automatique de la découverte cyclique
	 */
	void activateOrExtendAutomaticCyclicDiscoveryPeriod();

	/**
	 * Arrêter toutes les découverte cyclique en cours.
	 */
	void clean();

}
