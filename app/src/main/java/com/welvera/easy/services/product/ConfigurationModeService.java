package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;

/**
 * Begin and end calls frame site programming for one product; both take a flag that decides
 * whether error messages are shown.
 */
public interface ConfigurationModeService {

    /***
     * Permet de demarrer le mecanisme de la programmation du site
     *
     * @param product
     *            produit ciblé
     * @param displayErrorMessages
     *            boolean permettant de choisir si on affiche les messages d'erreur ou non
     * @throws ProductException
     */
    void beginConfigurationMode(final Product product, final boolean displayErrorMessages) throws ProductException;

    /***
     * Permet de terminer le mecanisme de la programmation du site
     *
     * @param product
     *            produit ciblé
     * @param displayErrorMessages
     *            boolean permettant de choisir si on affiche les messages d'erreur ou non
     * @throws ProductException
     */
    void endConfigurationMode(final Product product, final boolean displayErrorMessages) throws ProductException;

}
