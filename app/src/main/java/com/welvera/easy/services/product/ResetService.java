package com.welvera.easy.services.product;

/**
 * Interface de service de reset.
 */
public interface ResetService {

    /**
     * Remet à l'état usine les produits Tp à l'adresse provisoire "---".
     */
    void hardResetUnknownTpProducts();

    /**
     * Remet à l'état usine les produits Rf à l'adresse 0.0.0.
     */
    void hardResetUnknownRfProducts();

    /**
     * Remet à l'état usine les produits configurés.
     */
    void hardResetAllKnownProducts();

    /**
     * Remet à l'état usine le coupleur.
     */
    void resetCoupler();

    /**
     * Arrêter le processus de reset.
     */
    void stop();
}
