package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;

/**
 * Per-product actions that may each throw ProductException: watching the end-action timer,
 * beginning the exchange, and adding an address in individual localization mode.
 */
public interface NestRequestsService {

    /***
     * Permet d'activer l'observation du timer de fin d'action d'un produit
     * @param product produit ciblé
     * @throws ProductException
     */
    void addEndActionTimerListener(final Product product) throws ProductException;

    /***
     * Permet d'initier l'échange avec le produit
     * @param product produit ciblé
     * @throws ProductException
     */
    void doBeginAction(final Product product) throws ProductException;

    /***
     * Permet d'ajouter une adresse individuelle en mode localisation individuelle
     * @param secProduct produit ciblé
     * @throws ProductException
     */
    void addAddressForIndividualLocalizationMode(final Product secProduct) throws ProductException;
}
