/*
 * Caches products in a synchronized map keyed by id. The map is filled lazily from
 * ProductConfiguration on the first read, and each product is enriched with catalog data as it
 * loads. Writes go to persistence and then the map, except that updateState and updateVersion
 * change the cached object before writing one property. Most methods synchronize on the instance;
 * updateVersion and updateLocation do not, but they reach the map through the synchronized
 * findById and create. getGroupAddresses queries ChannelDAO for the channels of one product.
 */
package com.welvera.easy.dao.product.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.filter.ResourceFilterProduct;
import com.welvera.easy.services.address.DD2Utils;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.product.ProductConfiguration;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.osgi.fw.utils.validation.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProductDAO.class)
public class ProductDAOImpl implements ProductDAO {
    
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    private static final String PRODUCT_REMOVE_LOG_MESSAGE = "Product {} removed";
    private static final String ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE = "Error when trying to remove the product";
    
    @Reference
    private ProductConfiguration productConfiguration;
    
    @Reference
    private ChannelDAO channelDAO;
    
    @Reference
    private EventAdmin eventAdmin;
    
    @Reference
    private CatalogService catalogService;
    
    /**
     * Created at construction and only ever cleared. deactivate empties it, while activate only
     * resets the load flag.
     */
    private Map<Long, Product> mapProducts = Collections
            .synchronizedMap(new HashMap<Long, Product>());
    
    /**
     * False means the next findById or find reloads from persistence. activate, findAllWithReload
     * and deleteAll set it back to false.
     */
    private volatile boolean alreadyLoadedFromPersistence = false;
    
    @Activate
    protected void activate() {
        alreadyLoadedFromPersistence = false;
    }
    
    @Deactivate
    protected void deactivate() {
        mapProducts.clear();
    }
    
    @Override
    public synchronized Product findById(Long productId) {
        // Triggers the lazy load, so this call can be the first read. A null id returns null.
        loadFromPersistence();
        if ((mapProducts != null) && (productId != null)) {
            return mapProducts.get(productId);
        }
        return null;
    }
    
    @Override
    public synchronized List<Product> findAll() {
        // Passes null filters to find, which also performs the lazy load.
        return find(null);
    }
    
    @Override
    public synchronized List<Product> findAllWithReload() {
        // Forces a reread: stored products overwrite cached ones with the same id, but the map is
        // not cleared, so cached products absent from storage stay.
        alreadyLoadedFromPersistence = false;
        return findAll();
    }
    
    @Override
    public synchronized List<Product> find(Map<String, Object> filters) {
        loadFromPersistence();
        // Returns a new list, so callers can change it without altering the cache.
        return new ArrayList<>(new ResourceFilterProduct().filter(mapProducts.values(), filters));
        
    }
    
    private void loadFromPersistence() {
        // The flag is set only after the loop finishes, so if getAll or catalog enrichment throws,
        // the next read retries and re-puts products already cached. Each product enters the map
        // before being enriched in place, so the cached object receives the catalog data. Callers
        // are all synchronized, which keeps two loads from running at once.
        if (!alreadyLoadedFromPersistence) {
            for (final Product product : productConfiguration.getAll()) {
                mapProducts.put(product.getId(), product);
                DD2Utils.fillInfoFromCatalog(product, catalogService);
                DD2Utils.fillConfigurationObjectIndex(product, catalogService);
            }
            alreadyLoadedFromPersistence = true;
        }
    }
    
    @Override
    public synchronized Product create(Product product) throws DAOException {
        checkNullity(product);
        
        // The duplicate check reads only the cache and does not trigger the lazy load. For
        // example, creating id 7 twice throws ENTITY_EXISTS on the second call.
        if (idExists(product.getId())) {
            logger.error("A product with the same id ({}) is already in the list",
                    product.getId());
            throw new DAOException("A product with the same id is already in the list",
                    ConfigurationExceptionCode.ENTITY_EXISTS);
        }
        
        try {
            // On a persistence failure the product is not cached, and the DAOException carries
            // PERSISTENCE_ERROR.
            productConfiguration.add(product);
        } catch (final ConfigurationException e) {
            logger.error("Error when trying to add the product", e);
            throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
        mapProducts.put(product.getId(), product);
        return product;
    }
    
    @Override
    public synchronized Product update(final Product product) throws DAOException {
        checkNullity(product);
        try {
            // The debug entry records the caller's full stack trace alongside the id and state.
            logger.debug("product {} state updated to {} by {}", new Object[] { product.getId(),
                    product.getState(),
                    Arrays.toString(Thread.currentThread().getStackTrace()) });
            // No existence check is made, so updating an id that is not cached also inserts it
            // into the map.
            productConfiguration.update(product);
        } catch (final ConfigurationException e) {
            logger.error("Error when trying to update the product", e);
            throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
        mapProducts.put(product.getId(), product);
        return product;
    }
    
    private void checkNullity(Product product) {
        // Rejects a null product before any persistence call; create, update and delete share this
        // check.
        Preconditions.getInstance().checkNotNull("product", product);
    }
    
    @Override
    public synchronized Product updateState(final Long productId, final ProductState newState)
            throws DAOException {
        // findById also performs the lazy load.
        final Product p = findById(productId);
        // Returns null both for an unknown id and for an unchanged state, since Objects.equals
        // also treats two nulls as equal. Only a real change writes anything.
        if ((p != null) && !Objects.equals(p.getState(), newState)) {
            // The cached product takes the new state before the write, so a failed write surfaces
            // as a DAOException with the new state already in memory.
            p.setState(newState);
            try {
                logger.debug("product {} state updated to {} by {}", new Object[] { productId,
                        newState, Arrays.toString(Thread.currentThread().getStackTrace()) });
                // Only the ProductState property is written, as the state's toString, not the
                // whole product.
                productConfiguration.updateProperty("Products", productId, "ProductState",
                        newState.toString());
            } catch (final ConfigurationException e) {
                logger.error(
                        "ProductManager updateProductState : Error when trying to update the product in the persistency layer",
                        e);
                throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
            }
            return p;
        }
        return null;
    }
    
    @Override
    public void updateVersion(Product product, Integer version) {
        // A product not found is created as given, and version is not applied to it on that path.
        Product productWithId = findById(product.getId());
        try {
            if (productWithId == null) {
                create(product);
            } else {
                // With a null version an existing product is left unchanged. Failures from create
                // or the property write are logged and swallowed, so the caller gets no signal.
                if (version != null) {
                    // product already in map
                    productWithId.setVersion(version);
                    productConfiguration.updateProperty("Products", product.getId(),
                            "product.version", version.toString());
                }
            }
        } catch (DAOException | ConfigurationException e) {
            logger.error("error while updating version of product {}", product.getId(), e);
        }
    }
    
    @Override
    public synchronized void delete(final Product product) throws DAOException {
        checkNullity(product);
        try {
            // Removal hits persistence first; on failure the cache still holds the product.
            productConfiguration.remove(product);
        } catch (final ConfigurationException e) {
            logger.error(ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE, e);
            throw new DAOException(ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE, e,
                    ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
        logger.debug(PRODUCT_REMOVE_LOG_MESSAGE, product.getId());
        mapProducts.remove(Long.valueOf(product.getId()));
    }
    
    @Override
    public synchronized void deleteAll() throws DAOException {
        try {
            productConfiguration.removeConfigurable("Products");
            logger.info("Cleaning configurable {} finished", "Products");
        } catch (final ConfigurationException e) {
            logger.error("Error when trying to remove configurable {}", "Products", e);
            throw new DAOException(ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE, e,
                    ConfigurationExceptionCode.PERSISTENCE_ERROR);
        } finally {
            // Runs whether or not the removal succeeded, so the cache is empty and the next read
            // reloads whatever persistence still holds.
            mapProducts.clear();
            alreadyLoadedFromPersistence = false;
        }
    }
    
    @Override
    public synchronized boolean idExists(final Long id) {
        // Checks only the cache, without the lazy load.
        return mapProducts.containsKey(id);
    }
    
    @Override
    public synchronized Set<GroupAddress> getGroupAddresses(long productId) {
        final Set<GroupAddress> groupAddresses = new HashSet<>();
        // Filters channels by this single product id. The address sets of every datapoint in every
        // matching channel are merged, and the HashSet removes addresses shared between
        // datapoints. No channels gives an empty set.
        final Map<String, Object> filter = new ChannelFilterBuilder()
                .withProductIds(Arrays.asList(productId)).build();
        final List<Channel> channels = channelDAO.getChannels(filter);
        for (final Channel channel : channels) {
            final List<DataPoint> datapoints = channel.getDatapointList();
            for (final DataPoint datapoint : datapoints) {
                groupAddresses.addAll(datapoint.getAddressSet());
            }
        }
        
        return groupAddresses;
    }
    
    @Override
    public boolean updateLocation(Long productId, String location) {
        final Product product = findById(productId);
        if (product != null) {
            try {
                // Persisted before the cached object changes, so on failure the cached location
                // stays as it was. The method returns false both for an unknown product and for a
                // write failure.
                productConfiguration.updateProperty("Products", productId, "product.location",
                        location);
                product.setLocation(location);
                return true;
            } catch (final ConfigurationException e) {
                logger.error("error while writing new product location in persistence", e);
                return false;
            }
            
        }
        return false;
    }
    
    protected void bindProductConfiguration(ProductConfiguration productConfiguration) {
        this.productConfiguration = productConfiguration;
    }
    
    protected void unbindProductConfiguration(ProductConfiguration configuration) {
        // Each unbind clears its reference only when it holds the instance being unbound, so a
        // replacement that was bound first is kept.
        if (productConfiguration == configuration) {
            productConfiguration = null;
        }
    }
    
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }
    
    protected void unbindChannelDAO(ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }
    
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }
    
    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }
    
    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }
    
    protected void unbindCatalogService(CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }
    
}
