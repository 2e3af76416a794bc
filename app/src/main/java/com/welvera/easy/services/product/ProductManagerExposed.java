package com.welvera.easy.services.product;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;

import java.util.List;
import java.util.Map;

public interface ProductManagerExposed {


    /**
     * ProductFilterBuilder.build produces maps of this shape.
     */
    List<Product> getProductsFromPersistence(final Map<String, Object> filters);

    /**
     * Méthode d'update des information essentiel a la vue pour un produit, sans toucher a la memory.
     *
     * @param idProduct    l'id du produit a sauver en base.
     * @throws ProductException
     */
    void updateProductLight(final Long idProduct, final Map<String, Object> modification, boolean saveUI) throws ProductException;

    void restartProduct(final Long idProduct) throws ProductException;

    /**
     * First id is the pattern to copy from, second the product receiving the copy.
     */
    void duplicate(Long idProductPattern, Long idProductToDuplicate) throws ProductException;

    void duplicateParameterOnChannels(Long originalProdId, Map<String, Object> channelsToDuplicate) throws ProductException;

}
