package com.welvera.easy.services.product;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.product.exception.ProductException;

/**
 * RF operations addressed by individual address. writeProductRepeater and readProductRepeater set
 * and read the same repeater flag.
 */
public interface ProductRfService {

    /**
     * Attributs repeteur a un produit
     *
     * @param individualAddress
     *            l'adresse du module
     * @param rightJob
     *            si on veux un relayeur ou non
     * @throws ProductException
     */
    void writeProductRepeater(final IndividualAddress individualAddress, final boolean rightJob) throws ProductException;

    /**
     * Lire si un produit est en mode repeter
     *
     * @param individualAddress
     *            l'adresse du module
     * @throws ProductException
     */
    boolean readProductRepeater(final IndividualAddress individualAddress) throws ProductException;


    void convertToReady(final IndividualAddress individualAddress) throws ProductException;
}
