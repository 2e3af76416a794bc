package com.welvera.easy.services.product;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.knxng.services.requestresponse.entity.ProductState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Product store kept in memory alongside persistence. Most updates declare ProductException, but
 * the discovered-product and state-to-OK updates declare no checked exception.
 */
public interface ProductMemoryService {

    List<Product> getProductsFromPersistence(final Map<String, Object> filter);

    /**
     * Ajoute un produit et stocke les ID en memoire.
     *
     * @param product
     *            produit à ajouter
     */
    public void addProduct(final Product product) throws ProductException;

    /**
     * Ajouter une nouvelle liste de produit découvert dans la mémoire de la configuration
     *
     * @param discoveredProduct
     *            liste de produit
     */
    void updateDiscoveredProducts(final Collection<Product> discoveredProduct);

    /**
     * Met à jour un produit trouvé par lecture sur le bus. Le produit n'est pas nécessairement configuré.
     *
     * @param product
     *            produit
     */
    void updateDiscoveredProduct(final Product product);

    /**
     * Mettre à jour un produit trouvé dans la configuration
     *
     * @param idProduct
     *            le produit trouvé
     */
    void updateProduct(final Product idProduct) throws ProductException;

    /**
     * Changes only the state of the product with this id.
     */
    void updateProductState(final Long idProduct, final ProductState productState) throws ProductException;

    /**
     * produit trouvé mais sans erreur
     *
     * @param product
     *            le produit
     */
    void updateProductStateToOk(final Product product);

    void removeProduct(final Product idProduct) throws ProductException;

    void loadFromPersistence();

    /**
     * May throw ProductException, whereas clean declares no checked exception.
     */
    void removeAllProducts() throws ProductException;

    void clean();

    boolean isProductAlreadyFound(final IndividualAddress individualAddress);

    void updateOccupationLink(final Product product, final Integer refLink);
}
