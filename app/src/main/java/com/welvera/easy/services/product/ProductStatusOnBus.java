package com.welvera.easy.services.product;

/**
 * Indique l'état d'un produit sur le bus par rapport à la configuration.
 */
public enum ProductStatusOnBus {
    /** DD ou DDc conforme */
    MATCHED,
    /** DD ou DDc non conforme */
    UNMATCHED,
    /** Ne répond pas sur le bus */
    NOT_RESPONDING;
}
