/*
 * Maps a collection of link creation requests to each affected product, together with that
 * product's counted tables.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;
import java.util.Map;

public interface GroupLinksRequestsService {

    Map<Product, ProductTablesWithCounters> getProductsAndTheirAddedSize(Collection<Request> linksToCreate);
}
