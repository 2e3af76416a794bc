package com.welvera.easy.services.product;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;

import org.joda.time.DateTime;

/**
 * Starts, stops and reports on a product discovery run. finishDiscovery is the completion step and
 * is separate from stopDiscovery, which halts a run.
 */
public interface DiscoveryManager {

	/**
	 * Démarrer le processus de la découverte
	 */
	void startDiscovery();

	/**
	 * Arréter le processus de la découverte
	 */
	void stopDiscovery();

	/**
	 * Retourne l'état de la découverte {@link DiscoveryState} .
	 *
	 * @return l'état de la découverte
	 */
	DiscoveryState getDiscoveryState();

	/**
	 * Retourner la date de la dernière découverte
	 *
	 * @return la date de la dernière découverte
	 */
	DateTime getLastDiscoveryDate();

	/**
	 * Retourner le nombre de produits a découvrir, et le nombre de produit découvert
	 *
	 * @return le nombre de produits a découvrir et le nombre de produit découvert
	 */
	DiscoveryProgressInfo getDiscoveryProgressInfo();

	/**
	 * Cette méthode est appelée lorsque la découverte se termine.
	 */
	void finishDiscovery();

}
