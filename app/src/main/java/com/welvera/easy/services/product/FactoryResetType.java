package com.welvera.easy.services.product;

/**
 * Types de remise à l'état Usine.
 */
public enum FactoryResetType {
    
    /** Aucun */
    NONE,
    
    /**
     * Reset kinds other than NONE; ProductRemoverService takes one per removal.
     */
    SAFE_MODE,
    
    NORMAL;

}
