package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;

import java.util.List;

public interface InstallationComparatorService {

    /**
     * Configuration list comes first and bus list second. Both have the same type, so a swapped
     * call still compiles.
     */
    void compareProducts(final List<Product> productsInConfig, final List<Product> productsOnBus);

    /**
     * Arrêter la phase d'attente du coupleur
     */
    void stopWaitingForCoupler();

    /**
     * Etat d'attente après le coupleur
     */
    boolean isWaitingForCoupler();

    /**
     * Comparaison entre les produits connus et les IA RF reçues
     *
     * @param rfProductsOnBus
     */
    void compareRfProducts(final List<Product> rfProductsOnBus);

    /**
     * Arrêter la comparaison
     */
    void stop();

}
