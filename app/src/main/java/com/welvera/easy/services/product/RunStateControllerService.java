package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;

/**
 * Same shape as RestartControllerService, but for the start timer; both name their method
 * prepareProduct.
 */
public interface RunStateControllerService {
    

    
    /***
     * Permet d'activer l'observation du timer de démarrage d'un produit
     * @param product produit ciblé
     * @throws ProductException
     */
    void addListenerToStartProductTimer(final Product product) throws ProductException;

    /***
     * Permet de démarrer un produit
     * @param product produit ciblé
     * @throws ProductException
     */
    void prepareProduct(final Product product) throws ProductException;
}
