/*
 * Keeps persisted products and three in-memory structures in step: the recently detected set, the
 * individual address repository and the product index service. The first read through
 * getProductsFromPersistence fills those structures from the DAO's full product list while the
 * initProductRepositories flag is set, and cleaning sets the flag again so the next read reloads
 * them. Add, update and state changes write through the DAO, then adjust the recently detected set
 * and post an OSGi event whose properties come from the product itself. Discovery updates assign a
 * catalog-based index before choosing between update and add.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.RecentlyDetectedProductService;
import com.welvera.easy.services.product.utils.ProductIndexService;
import com.welvera.easy.services.product.utils.ProductIndexServiceImpl;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.osgi.fw.utils.validation.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ProductMemoryService interface
 *
 */
@Component
@Service(value = ProductMemoryService.class)
public class ProductMemoryServiceImpl implements ProductMemoryService {

	/** Unique way to log for this class */

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** The product dao. */
	@Reference
	private ProductDAO productDAO;

	/**
	 * Looks up a product's catalog entry from its catalog reference and raw channel info; the
	 * entry's commercial reference is the key used with the index service.
	 */
	@Reference
	private CatalogService catalogService;

	/**
	 * Filled on load and add, emptied on clean; a caller-driven update or a removal drops the
	 * product's id, while a discovery update offers the product again.
	 */
	@Reference
	private RecentlyDetectedProductService recentlyDetectedProductService;

	/**
	 * Seeded with the full product list on each load and cleared on clean; nothing else in this
	 * class writes to it.
	 */
	@Reference
	private IndividualAddressRepository individualAddressRepository;

	/**
	 * Receives the ADDED and UPDATED product events and the clean notification; postEvent delivers
	 * them asynchronously under the OSGi EventAdmin contract.
	 */
	@Reference
	private EventAdmin eventAdminService;

	/**
	 * Built in activate rather than injected, so it is null until the component has been
	 * activated.
	 */
	private ProductIndexService productIndexService;

	/** Whether the product repositories still have to be loaded from persistence. */
	private boolean initProductRepositories = true;

	/**
	 * Initialize productIndexService
	 */
	@Activate
	protected void activate() {
		productIndexService = new ProductIndexServiceImpl();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Product> getProductsFromPersistence(Map<String, Object> filters) {

		// The first read after activation, or after cleanProductRepositories, triggers a full
		// reload; later reads go straight to the DAO.
		if (initProductRepositories) {
			loadFromPersistence();
		}

		// The filters go to the DAO unchanged; the in-memory structures play no part in the
		// result.
		return productDAO.find(filters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void loadFromPersistence() {
		// One full product list feeds all three structures, so each load rebuilds them from the
		// same snapshot.
		final List<Product> products = productDAO.findAll();

		for (Product product : products) {
			recentlyDetectedProductService.addIfNewProduct(product);
		}

		individualAddressRepository.initializeWithProducts(products);

		// The catalog service is passed in so that the index service can resolve each product's
		// catalog entry.
		productIndexService.initializeWithProducts(products, catalogService);

		// Cleared only after all three structures were filled, so an exception above leaves the
		// flag set and the next read tries the load again.
		initProductRepositories = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateDiscoveredProducts(Collection<Product> listProducts) {
		// A null collection fails here before any product is handled; after that, a
		// ProductException on one product is logged inside updateDiscoveredProduct and the loop
		// goes on.
		Preconditions.getInstance().checkNotNull("listProducts", listProducts);

		for (final Product product : listProducts) {
			updateDiscoveredProduct(product);
		}
	}

	/**
	 * Assigns an index first, so both the update path and the create path persist it. A known id
	 * is updated without clearing the new flag. An unknown id is created only when it has a serial
	 * number, and is otherwise only logged. Any ProductException is logged, not thrown.
	 */
	@Override
	public void updateDiscoveredProduct(Product product) {
		try {
			updateProductIndex(product);

			if (productDAO.idExists(product.getId())) {
				updateProduct(product, false);
			} else if (product.getSerialNumber() != null) {
				addProduct(product);
			} else {
				logger.debug("The product with the given id ({}) don't have SN so it can't be added"
                        + "updated from Discovery", product.getId());
			}
		} catch (ProductException e) {
			logger.error("A product with the given id ({}) can't be updated from Discovery", product.getId(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateProduct(Product product) throws ProductException {
		// A caller-driven update always clears the new flag and drops the product from the
		// recently detected set.
		updateProduct(product, true);
	}

	/**
	 * Fails with ENTITY_NOT_FOUND for a null or unknown id, persists, then adjusts the recently
	 * detected set and posts UPDATED. Example: discovery passes false, so a product still marked
	 * new stays tracked; updateProduct(product) passes true, so isNew becomes false before the
	 * save and the id is removed afterwards.
	 */
	private void updateProduct(Product product, boolean removeFlagNewProduct) throws ProductException {
		Preconditions.getInstance().checkNotNull("product", product);
		checkIfIdDoesExist(product.getId());

		if (removeFlagNewProduct) {
			// Cleared before the DAO call so that the stored product no longer carries the new
			// flag.
			product.setNew(false);
		}
		try {
			productDAO.update(product);
		} catch (DAOException e) {
			// The DAO's message and exception code are kept; the set update and the event below
			// are then skipped.
			throw new ProductException(e.getMessage(), e, e.getExceptionCode());
		}

		if (removeFlagNewProduct) {
			recentlyDetectedProductService.remove(product.getId());
		} else {
			recentlyDetectedProductService.addIfNewProduct(product);
		}

		postEvent("com/welvera/knxng/services/product/ProductEvent/UPDATED", product, false);
	}

	/**
	 * Persists a new product and posts the ADDED event.
	 *
	 * @param product
	 *            the product to add
	 * @throws ProductException
	 *             if the product can't be created
	 */
	public void addProduct(Product product) throws ProductException {
		Preconditions.getInstance().checkNotNull("product", product);

		try {
			productDAO.create(product);

		} catch (DAOException e) {
			throw new ProductException(e.getMessage(), e, e.getExceptionCode());
		}

		// Offered to the recently detected set only once creation has succeeded.
		recentlyDetectedProductService.addIfNewProduct(product);

		postEvent("com/welvera/knxng/services/product/ProductEvent/ADDED", product, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeProduct(Product product) throws ProductException {

		// The index is released only when the catalog reference and DD2 are both present and the
		// catalog resolves the product; otherwise no index is released, but the delete still runs.
		if (product.getProductCatalogReference() != null && product.getDD2() != null) {
			final ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(),
					product.getDD2().getRawChannelInfo());
			if (productCatalog != null) {
				// This runs before the delete, so the index is already released if the DAO delete
				// then fails.
				productIndexService.removeIndex(product.getIndex(), productCatalog.getCommercialReference());
			}
		}

		try {
			productDAO.delete(product);
		} catch (DAOException e) {
			throw new ProductException(e.getMessage(), e, e.getExceptionCode());
		}

		// No REMOVED event is posted here; ProductRemoverServiceImpl posts RESET or REMOVED itself
		// after calling this method.
		recentlyDetectedProductService.remove(product.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeAllProducts() throws ProductException {
		try {
			productDAO.deleteAll();
		} catch (DAOException e) {
			throw new ProductException(e, e.getExceptionCode());
		} finally {
			// Runs whether or not deleteAll succeeded, clearing memory and setting the reload
			// flag; the next read then rebuilds from whatever the DAO still holds.
			cleanProductRepositories();
			logger.info("Cleaning mapProducts and product indexes finished");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clean() {
		// The clean notification, with an empty property map, goes out before the delete, so
		// listeners get it even if deleteAll then fails.
		final Event event = new Event("productsinstallClean", new HashMap<String, Object>());
		eventAdminService.postEvent(event);

		try {
			productDAO.deleteAll();
		} catch (DAOException e) {
			// Unlike removeAllProducts, a DAO failure here is only logged, not thrown.
			logger.error("Impossible to remove all products", e);
		} finally {
			cleanProductRepositories();
			logger.info("Cleaning mapProducts and productIndexFactory finished");
		}

	}

	private void cleanProductRepositories() {
		recentlyDetectedProductService.clear();
		individualAddressRepository.clear();
		productIndexService.clear();
		// Set last, so the next getProductsFromPersistence reloads everything from the DAO.
		initProductRepositories = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateProductStateToOk(Product product) {

		try {
			updateProductState(product.getId(), ProductState.OK);
		} catch (ProductException e) {
			// Logged rather than thrown, so the caller gets no failure signal.
			logger.error("Error when setting product state for reset {}", product.getId(), e);
		}
	}

	/**
	 * This method updates the product state.
	 *
	 * @param productId
	 *            is the product id
	 * @param newState
	 *            is the new state
	 * @throws ProductException
	 *             if an error occurs while updating product state.
	 */
	public void updateProductState(Long productId, ProductState newState) throws ProductException {

		Product p;
		try {
			p = productDAO.updateState(productId, newState);
		} catch (DAOException e) {
			throw new ProductException(e.getMessage(), e, e.getExceptionCode());
		}

		// An UPDATED event is posted only when the DAO returns a product.
		if (p != null) {
			postEvent("com/welvera/knxng/services/product/ProductEvent/UPDATED", p, false);
		}

	}

	/**
	 * Generates an index only for a product that has DD2 data and no index yet, so repeated
	 * discovery keeps the first index given. The catalog entry found from the catalog reference
	 * and raw channel info supplies the commercial reference passed to generateIndex; when no
	 * entry is found, the index stays null.
	 */
	private void updateProductIndex(Product product) {
		if (product != null && product.getDD2() != null && product.getIndex() == null) {
			final ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(),
					product.getDD2().getRawChannelInfo());
			if (productCatalog != null) {
				final Integer index = productIndexService.generateIndex(productCatalog.getCommercialReference());
				product.setIndex(index);
			}
		}
	}

	/**
	 * Post event.
	 *
	 * @param topic
	 *            the topic
	 * @param product
	 *            the product
	 * @param rollback
	 *            get parameter for device in event methode
	 */
	private void postEvent(String topic, Product product, boolean rollback) {
		// The event properties are whatever the product builds for the given rollback flag; every
		// caller in this class passes false.
		final Map<String, Object> params = product.getParamsFromProduct(rollback);
		eventAdminService.postEvent(new Event(topic, params));
	}

	/**
	 * Checks if is product id does exist.
	 *
	 * @param id
	 *            the id
	 * @throws ProductException
	 *             the product exception
	 */
	private void checkIfIdDoesExist(Long id) throws ProductException {
		// A null id fails the same way as an unknown one, without querying the DAO.
		if (id != null && productDAO.idExists(id)) {
			return;
		}

		logger.error("A product with the given id ({}) doesn't exist", id);
		throw new ProductException("A product with the given id doesn't exist",
				ConfigurationExceptionCode.ENTITY_NOT_FOUND);
	}

	/**
	 * Tells whether a product with the given individual address is already persisted.
	 *
	 * @param individualAddress
	 *            the individual address
	 * @return true if such a product exists
	 */
	public boolean isProductAlreadyFound(IndividualAddress individualAddress) {
		// Goes through getProductsFromPersistence, so the first call can trigger the full memory
		// load.
		return !getProductsFromPersistence(new ProductFilterBuilder().withIndividualAddress(individualAddress).build())
				.isEmpty();
	}

	@Override
	public void updateOccupationLink(Product product, Integer occupationCapacityMax) {
		// Set on the passed object before updateProduct, which also clears the new flag; if the
		// update fails, the object keeps the new value while the stored product does not.
		product.setOccupationLinkMax(occupationCapacityMax);
		try {
			updateProduct(product);
		} catch (ProductException e) {
			logger.error("An error occurs when trying to update product capacity value (product id : "
					+ product.getId() + ")", e);
		}
	}

	/**
	 * Bind product dao.
	 *
	 * @param productDAO
	 *            the product dao
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	/**
	 * Unbind product dao.
	 *
	 * @param dao
	 *            the dao
	 */
	protected void unbindProductDAO(ProductDAO dao) {
		// Unbind clears the field only when the departing reference is the one held, so an unbind
		// that arrives after a rebind leaves the new service in place.
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	/**
	 * Bind the catalog service.
	 *
	 * @param catalogService
	 *            the catalog service
	 */
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * Unbind the catalog service.
	 *
	 * @param service
	 *            the catalog service
	 */
	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}

	/**
	 * Bind recentlyDetectedProductService.
	 * 
	 * @param recentlyDetectedProductService
	 */
	protected void bindRecentlyDetectedProductService(
			RecentlyDetectedProductService recentlyDetectedProductService) {
		this.recentlyDetectedProductService = recentlyDetectedProductService;
	}

	/**
	 * Unbind recentlyDetectedProductService.
	 * 
	 * @param recentlyDetectedProductService
	 */
	protected void unbindRecentlyDetectedProductService(
			RecentlyDetectedProductService recentlyDetectedProductService) {
		if (this.recentlyDetectedProductService == recentlyDetectedProductService) {
			this.recentlyDetectedProductService = null;
		}
	}

	/**
	 * Bind individualAddressRepository.
	 * 
	 * @param individualAddressRepository
	 */
	protected void bindIndividualAddressRepository(
			IndividualAddressRepository individualAddressRepository) {
		this.individualAddressRepository = individualAddressRepository;
	}

	/**
	 * Unbind individualAddressRepository.
	 * 
	 * @param individualAddressRepository
	 */
	protected void unbindIndividualAddressRepository(
			IndividualAddressRepository individualAddressRepository) {
		if (this.individualAddressRepository == individualAddressRepository) {
			this.individualAddressRepository = null;
		}
	}

	/**
	 * Bind the eventAdminService
	 *
	 * @param eventAdminService
	 */
	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	/**
	 * Unbind the eventAdminService
	 *
	 * @param eventAdminService
	 */
	protected void unbindEventAdminService(EventAdmin eventAdminService) {
		if (this.eventAdminService == eventAdminService) {
			this.eventAdminService = null;
		}
	}

}
