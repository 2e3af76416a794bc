/*
 * Checks whether a batch of link requests fits within the catalog limits of every product it
 * touches, and publishes the occupation percentage of each product that passes. The requests are
 * grouped per product with the counters they add. The current tables of those same products are
 * loaded and summed with them, table by table. Each summed size is then compared with the maximum
 * size built from the product's catalog entry. The scan stops at the first product that exceeds a
 * limit or has no catalog entry, and that product's id is returned. Products checked before it
 * have already had their occupation event posted.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.link.GroupLinksRequestsService;
import com.welvera.easy.services.link.ProductCapacityService;
import com.welvera.easy.services.link.ProductSize;
import com.welvera.easy.services.link.ProductTablesService;
import com.welvera.easy.services.link.ProductTablesWithCounters;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProductCapacityService.class)
public class ProductCapacityServiceImpl implements ProductCapacityService {
    /**
     * Used to report a product whose catalog maximum cannot be resolved.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private GroupLinksRequestsService groupLinksRequestsService;
    @Reference
    private CatalogService catalogService;
    @Reference
    private ProductTablesService productTablesService;
    @Reference
    private EventAdmin eventAdmin;

    /**
     * Returns null when requests is null or every product fits; otherwise it returns the id of the
     * first product that fails. The merged map is a HashMap, so which failing product is reported
     * first is not fixed when several fail. A failing call may still have posted occupation events
     * for the products iterated before the failure.
     */
    @Override
    public Long hasEnoughSpace(Collection<Request> requests) {
        if (requests != null) {
            Map<Product, ProductTablesWithCounters> productsWithAddedCounters = groupLinksRequestsService.getProductsAndTheirAddedSize(requests);
            // Current tables are loaded only for products named by the requests, so the cost grows
            // with the batch and not with the installation.
            Map<Product, ProductTablesWithCounters> productsWithCurrentCounters = productTablesService.getProductTables(productsWithAddedCounters.keySet());

            Map<Product, ProductTablesWithCounters> productsWithResolvedCounters = mergeMap(productsWithAddedCounters, productsWithCurrentCounters);

            for (Map.Entry<Product, ProductTablesWithCounters> entry : productsWithResolvedCounters.entrySet()) {
                Product product = entry.getKey();
                ProductTablesWithCounters productTablesWithResolvedCounters = entry.getValue();
                // This is null when the catalog lookup fails. The check below then returns false,
                // so updateProductCapacity is never reached with a null maximum.
                ProductSize maxProductSize = getMaxProductSize(product);

                if (!hasEnoughSpace(product.getMedia(), getMaxProductSize(product), productTablesWithResolvedCounters.getProductSize())) {
                    return product.getId();
                }
                // Runs only after the check passes, so a posted occupation is always at most 100
                // per cent of each checked limit.
                updateProductCapacity(product, maxProductSize, productTablesWithResolvedCounters.getProductSize());
            }
        }
        return null;
    }

    /**
     * Occupation is the largest used/max ratio across associations and group addresses, plus
     * serial numbers for RF products that have a serial-number limit. For example, 30 of 120
     * associations (0.25) and 50 of 100 group addresses (0.5) give 0.5, which is posted as 50. The
     * event goes out asynchronously through postEvent, so listeners run after this method returns.
     */
    private void updateProductCapacity(Product product, ProductSize maxProductSize, ProductSize productSize) {
        // The cast to float must come before the division; integer division would yield 0 for any
        // usage below the maximum.
        float maxOccupation = (float) productSize.getNbAssociation() / maxProductSize.getNbAssociation();

        float occupationGroupAddress = (float) productSize.getNbGroupAddress() / maxProductSize.getNbGroupAddress();
        maxOccupation = (occupationGroupAddress > maxOccupation) ? occupationGroupAddress : maxOccupation;

        // This uses the same condition as the serial-number check in the private hasEnoughSpace.
        // It ensures only limits that were checked count towards occupation.
        if (MediaType.RF.equals(product.getMedia()) && (maxProductSize.getNbSerialNumber() != null)) {
            float occupationSerialNumbersRf = (float) productSize.getNbSerialNumber() / maxProductSize.getNbSerialNumber();
            maxOccupation = (occupationSerialNumbersRf > maxOccupation) ? occupationSerialNumbersRf : maxOccupation;
        }


        Map<String, Object> params = new HashMap<>();
        params.put("product.product", product);
        // intValue truncates rather than rounds. For example, a ratio of 0.499 becomes 49.9 and is
        // posted as 49.
        params.put("product.occupationMax", new Float(maxOccupation * 100).intValue());

        // Subscribers filter on this exact topic string. Changing it silently disconnects them.
        String topic = "com/welvera/knxng/services/product/occupationCapacityEvent/UPDATED";
        eventAdmin.postEvent(new Event(topic, params));
    }

    /**
     * Builds a new map keyed by every product in the added map, leaving both inputs unchanged.
     * Where a product also has current tables, its group addresses, associations and serial
     * numbers are each summed key by key through getMergedMap.
     */
    private Map<Product, ProductTablesWithCounters> mergeMap(Map<Product, ProductTablesWithCounters> productsWithAddedCounters,
                                                             Map<Product, ProductTablesWithCounters> productsWithCurrentCounters) {
        Map<Product, ProductTablesWithCounters> productWithResolvedCounters = new HashMap<>();

        for (Map.Entry<Product, ProductTablesWithCounters> entry : productsWithAddedCounters.entrySet()) {
            Product product = entry.getKey();
            ProductTablesWithCounters productTablesWithAddedCounters = entry.getValue();
            ProductTablesWithCounters productTableWithResolvedCounters = new ProductTablesWithCounters();
            if (productsWithCurrentCounters.containsKey(product)) {
                ProductTablesWithCounters productTablesWithCurrentCounters = productsWithCurrentCounters.get(product);
                productTableWithResolvedCounters.setGroupAddresses(
                        getMergedMap(productTablesWithAddedCounters.getGroupAddresses(), productTablesWithCurrentCounters.getGroupAddresses()));
                productTableWithResolvedCounters.setAssociations(
                        getMergedMap(productTablesWithAddedCounters.getAssociations(), productTablesWithCurrentCounters.getAssociations()));
                productTableWithResolvedCounters.setSerialNumbers(
                        getMergedMap(productTablesWithAddedCounters.getSerialNumbers(), productTablesWithCurrentCounters.getSerialNumbers()));
            }

            productWithResolvedCounters.put(product, productTableWithResolvedCounters);
        }

        return productWithResolvedCounters;
    }

    /**
     * Returns a new map holding the union of both key sets, with counters added where a key
     * appears in both. For example, {a=1, b=2} and {b=3, c=4} give {a=1, b=5, c=4}. Neither input
     * is modified.
     */
    private <T> Map<T, Integer> getMergedMap(Map<T, Integer> groupAddresses,
                                             Map<T, Integer> otherGroupAddresses) {
        Map<T, Integer> returnGroupAddresses = new HashMap<>();

        for (Map.Entry<T, Integer> entry : groupAddresses.entrySet()) {
            T groupAddress = entry.getKey();
            Integer counter = entry.getValue();

            if (otherGroupAddresses.containsKey(groupAddress)) {
                counter = counter + otherGroupAddresses.get(groupAddress);
            }

            returnGroupAddresses.put(groupAddress, counter);
        }

        // Keys present in both maps were already summed in the first pass, so only keys unique to
        // the second map are copied here; copying them again would overwrite the sums.
        for (Map.Entry<T, Integer> entry : otherGroupAddresses.entrySet()) {
            T groupAddress = entry.getKey();
            Integer counter = entry.getValue();

            if (!returnGroupAddresses.containsKey(groupAddress)) {
                returnGroupAddresses.put(groupAddress, counter);
            }
        }

        return returnGroupAddresses;
    }

    /**
     * Returns null when the product, its DD2 or its catalog reference is missing, or when the
     * catalog has no entry. Otherwise it builds a ProductSize from the catalog's maximum
     * association, group-address and serial-number counts, in that argument order.
     */
    private ProductSize getMaxProductSize(Product product) {
        if ((product == null) || (product.getDD2() == null) || (product.getDD2().getProductCatalogReference() == null)) {
            return null;
        }
        ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(), product.getDD2().getRawChannelInfo());
        if (productCatalog == null) {
            return null;
        } else {
            return new ProductSize(productCatalog.getMaxAssociation(), productCatalog.getMaxGroupAddress(), productCatalog.getMaxSerialNumber());
        }
    }

    /**
     * A missing maximum counts as not enough space, so an unresolvable product blocks the whole
     * batch. Limits are compared with <=, so reaching a maximum exactly still fits. Serial numbers
     * are checked only for RF media when the catalog gives a limit.
     */
    private boolean hasEnoughSpace(MediaType media, ProductSize maxProductSize, ProductSize resolvedProductSize) {
        if (maxProductSize == null) {
            logger.error("Impossible to get max size of product from catalog");
            return false;
        }

        boolean enoughSpace = true;

        boolean enoughSpaceForAssociations = (resolvedProductSize.getNbAssociation() <= maxProductSize.getNbAssociation());
        enoughSpace &= enoughSpaceForAssociations;

        boolean enoughSpaceForGroupAddresses = resolvedProductSize.getNbGroupAddress() <= maxProductSize.getNbGroupAddress();
        enoughSpace &= enoughSpaceForGroupAddresses;

        if (MediaType.RF.equals(media) && (maxProductSize.getNbSerialNumber() != null)) {
            boolean enoughSpaceForSerialNumbers = resolvedProductSize.getNbSerialNumber() <= maxProductSize.getNbSerialNumber();
            enoughSpace &= enoughSpaceForSerialNumbers;
        }

        return enoughSpace;
    }

    /**
     * Each unbind clears its field only when the same instance is passed. A replacement bound
     * before the old service's unbind is therefore kept.
     */
    protected void bindGroupLinksRequestsService(GroupLinksRequestsService groupLinksRequestsService) {
        this.groupLinksRequestsService = groupLinksRequestsService;
    }

    protected void unbindGroupLinksRequestsService(GroupLinksRequestsService groupLinksRequestsService) {
        if (this.groupLinksRequestsService == groupLinksRequestsService) {
            this.groupLinksRequestsService = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService catalogService) {
        if (this.catalogService == catalogService) {
            this.catalogService = null;
        }
    }

    protected void bindProductTablesService(ProductTablesService productTablesService) {
        this.productTablesService = productTablesService;
    }

    protected void unbindProductTablesService(ProductTablesService productTablesService) {
        if (this.productTablesService == productTablesService) {
            this.productTablesService = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
