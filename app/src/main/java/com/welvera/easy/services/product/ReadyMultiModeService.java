package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;

/**
 * One conversion follows an occupation pattern; the forced one applies to every simulated product.
 */
public interface ReadyMultiModeService {


    /**
     * Passer en mode automatique.
     * Bloquer le relai et le switch classique
     *
     * @param occupationPattern Pattern d'occupation principal
     */
    void convertToReadyMode(final Product occupationPattern);

    /** Force le passage de tous les produits simus en mode RDM PROD */
    void forceConvertToReadyMode();

}
