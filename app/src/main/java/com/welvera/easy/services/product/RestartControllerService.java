package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;

/**
 * Prepares a product restart and watches its restart timer; RunStateControllerService has the same
 * shape for start.
 */
public interface RestartControllerService {
    

    
    /***
     * Permet d'activer l'observation du timer du redémarrage d'un produit
     * @param product produit ciblé
     * @throws ProductException
     */
    void addListenerToRestartProductTimer(final Product product) throws ProductException;

    /***
     * Permet de préparer le redémarrage du produit
     * @param product produit ciblé
     * @throws ProductException
     */
    void prepareProduct(final Product product) throws ProductException;
}
