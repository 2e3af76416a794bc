package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;

import java.util.List;

/**
 * Interface du service de téléchagement de l'installation.
 */
public interface DownloadInstallationService {

    /**
     * Charger un produit par son id.
     *
     * @param id l'id du produit.
     */
    void downloadProduct(final Long id);

    /**
     * Reset puis addresser les produits rf de la liste.
     *
     * @param products la liste des produits a addresser.
     */
    void resetAndAddressRfProducts(final List<Product> products);

    /**
     * Reset puis addresser les produits tp de la liste.
     *
     * @param products la liste des produits a addresser.
     */
    void resetAndAddressTpProducts(final List<Product> products);

    /**
     * Télécharger les informations d'une liste de produits.
     *
     * @param products la liste des produits.
     */
    void downloadData(final List<Product> products);

    /**
     * Télécharger le coupleur.
     */
    void downloadCoupler();
}
