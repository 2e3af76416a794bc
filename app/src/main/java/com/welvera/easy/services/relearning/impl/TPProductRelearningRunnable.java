/*
 * Relearns one TP product found at a bus individual address, as a component built per address by a
 * factory. The scanning step first calls isKnownProduct in its own thread: it reads the serial
 * number and DD2, replaces the product with a SEC or FEC wrapper, fills catalog data, creates
 * channels and stores the product as KO. Only then is the runnable queued, and doRun relearns the
 * channel configuration from the bus, reads version and labels, and stores the product as OK.
 * onFinally adds the product to the collection shared with the step and posts a finished event.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.FecProduct;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.SecProduct;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.address.DD2Utils;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.relearning.RelearningChannelsOfProductService;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.utils.AbstractRunnable;
import com.welvera.easy.utils.RunnableException;
import com.welvera.osgi.fw.services.topology.TopologyConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Instances come from this factory, one per scanned address; product, products and
 * relearningProgressInfo are set only from the factory properties in activate.
 */
@Component(factory = TPProductRelearningRunnable.FACTORY)
public class TPProductRelearningRunnable extends AbstractRunnable {

	/** The factory constant. */
	public static final String FACTORY = "RelearningTPProductImplFactory";

	/** the product known by its IndividualAddress. */
	private Product product;

	/** The discovered products */
	private Collection<Product> products;

	/**
	 * Shared progress counters; null when the factory properties carry none, so every use checks
	 * it first.
	 */
	private RelearningProgressInfo relearningProgressInfo;

	/** The event admin. */
	@Reference
	private EventAdmin eventAdmin;

	/** The catalog service. */
	@Reference
	private CatalogService catalogService;

	/** The product service. */
	@Reference
	private ProductMemoryService productService;

	/** The product knx service. */
	@Reference
	private ProductKnxService productKnxService;

	/** The relearning channels of product service. */
	@Reference
	private RelearningChannelsOfProductService relearningChannelsOfProductService;

	/** The product channels creator. */
	@Reference
	private ProductChannelsCreator productChannelsCreator;

	/** True if we have read DD2 */
	boolean readDD2 = false;

	/**
	 * Activate.
	 * 
	 * @param properties
	 *            the properties
	 */
	@Activate
	protected void activate(Map<String, Object> properties) {
		// The step supplies a ProductImpl with TP media type, KO state and the scanned address
		// under product, and its own products collection under products; relearningProgressInfo is
		// absent, and so null here, when the step has no progress info.
		product = (Product) properties.get("product");
		products = (Collection<Product>) properties.get("products");
		relearningProgressInfo = (RelearningProgressInfo) properties
				.get("relearningProgressInfo");
	}

	/**
	 * reads the versions of the product present in the discovered product
	 * object, and set the new informations
	 * 
	 * @throws RunnableException
	 */
	private void readProductVersion() throws RunnableException {
		checkIfShouldStop();
		logger.debug("Thread id : {} - Read Version product {}", logInfo);
		try {
			// A ProductException is handed to interruptThread instead of being thrown from this
			// method.
			productKnxService.readVersion(product, false);
		} catch (final ProductException e) {
			interruptThread(e);
		}
	}

	/**
	 * Read product DD2 and set it.
	 * 
	 * @return return true if product was created with profile
	 */
	private boolean readDD2(
			final RelearningProgressInfo incRelearningProgressInfo) {
		logger.debug("Thread id : {} - Read DD2 product {}", logInfo);
		try {
			// The DD2 is stored on the product before validation, so it stays set even when the
			// method returns false.
			final DD2 dd2 = productKnxService.readDD2(product);
			product.setDD2(dd2);
			// Returns false for a null DD2, a null profile, or a product not found in the catalog;
			// the product then stays unwrapped and isKnownProduct reports the address as unknown.
			if (!isValid(dd2)) {
				return false;
			}
			// Wraps the current product in a profile-specific subclass and repoints the field at
			// the wrapper, so every later step of this runnable, doRun included, works on the
			// SecProduct or FecProduct.
			switch (dd2.getProfile()) {
			case SEC:
				product = new SecProduct(product);
				break;
			case FEC:
				product = new FecProduct(product);
				break;
			default:
				logger.error("unknown profile for product {}", product
						.getIndividualAddress().toString());
				return false;
			}
			// Catalog data and the configuration object index are filled in on the wrapper before
			// channels are created from it.
			DD2Utils.fillInfoFromCatalog(product, catalogService);
			DD2Utils.fillConfigurationObjectIndex(product, catalogService);
			productChannelsCreator.createChannelsSynchronously(product,
					incRelearningProgressInfo);
			return true;
		} catch (final DDReaderException e) {
			logger.error(
					"An error occurs during DD2 reading from IndividualAddress "
							+ product.getIndividualAddress().toString(), e);
			return false;
		}
	}

	/**
	 * Checks if is valid.
	 * 
	 * @param dd2
	 *            the dd2
	 * @return true, if is valid
	 */
	private boolean isValid(final DD2 dd2) {
		// The catalog lookup runs only after the DD2 and its profile have been checked for null,
		// because of the short-circuit order.
		return dd2 != null && dd2.getProfile() != null
				&& DD2Utils.getProductInCatalog(product, catalogService) != null;
	}

	/**
	 * Only reached after a successful DD2 read; saveRelearnedProduct later overwrites this KO
	 * state with OK once doRun reaches its end.
	 */
	private void updateRelearnedProduct() {
		product.setRelearningState(RelearningState.KO);
		productService.updateDiscoveredProduct(product);
	}

	/**
	 * Returns false instead of throwing on a ProductException, which makes isKnownProduct reject
	 * the address without reading DD2.
	 */
	private boolean readSerialNumber() {
		logger.debug("Thread id : {} - Read Serial Number product {}",
				logInfo);
		try {
			final SerialNumber serialNumber = productKnxService
					.readSerialNumber(product);
			logger.debug("SerialNumber found : {}", serialNumber);
			product.setSerialNumber(serialNumber);
			return true;
		} catch (final ProductException e) {
			logger.error("error while reading product serial number", e);
			return false;
		}
	}

	/**
	 * Read the product name an location.
	 * 
	 * @throws RunnableException
	 */
	private void readLabels() throws RunnableException {
		checkIfShouldStop();
		logger.debug("Thread id : {} - Read Labels product {}", logInfo);
		// Only FEC products have name, location and landmark read from the device: the name from
		// object index 0, the other two from the e-mode object index. Any other profile just gets
		// the topology root as location.
		if (ProductProfile.FEC.equals(product.getProfile())) {
			final String readName = productKnxService.readLabel(product,
					"product.name", 0);
			final String readLocation = productKnxService.readLabel(product,
					"product.location", product.geteModeObjectIndex());
			final String readLandmark = productKnxService.readLabel(product,
					"product.landmark", product.geteModeObjectIndex());
			product.setName(readName);
			product.setLocation(readLocation);
			product.setLandmark(readLandmark);
		} else {
			product.setLocation(TopologyConstants.ROOT_ID.toString());
		}
	}

	/**
	 * doRun method is called by its Parent run() method. Relearns the product
	 * channels, reads its version and labels, then saves it.
	 */
	protected void doRun() throws RunnableException {
		// Fills the two placeholders of this runnable's debug messages: thread id and individual
		// address.
		logInfo = new Object[] { Thread.currentThread().getId(),
				product.getIndividualAddress().toString() };
		// Bus configuration is relearned first, then version, then labels, each step beginning
		// with checkIfShouldStop, and the product is saved as OK last.
		relearnProductChannels();
		readProductVersion();
		readLabels();
		saveRelearnedProduct();
	}

	/**
	 * Adds one to the shared relearned count per doRun that reaches its end, for example 3 becomes
	 * 4; the step's TP counters are raised separately, when it queues the runnable.
	 */
	private void saveRelearnedProduct() {
		product.setRelearningState(RelearningState.OK);
		productService.updateDiscoveredProduct(product);
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearnedProductsCount(relearningProgressInfo
					.getRelearnedProductsCount() + 1);
		}
	}

	/**
	 * Called by the step before queuing. It returns true only when both the serial number and DD2
	 * reads succeed, and in that case the wrapped product has already been stored as KO. A failed
	 * serial number read skips the DD2 read.
	 */
	public boolean isKnownProduct(
			final RelearningProgressInfo incRelearningProgressInfo) {
		if (readSerialNumber()) {
			if (readDD2(incRelearningProgressInfo)) {
				updateRelearnedProduct();
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onFinally() {
		// The product is added to the collection shared with the step whatever its relearning
		// state, then a finished event with no properties is posted.
		super.onFinally();
		logger.debug("End of relearning - "
				+ product.getIndividualAddress().toString());
		products.add(product);
		eventAdmin
				.postEvent(new Event(
						"com/welvera/knxng/services/product/ProductEvent/RELEARNING/PRODUCT/FINISHED",
						new HashMap<String, Object>()));
	}

	private void relearnProductChannels() throws RunnableException {
		checkIfShouldStop();
		try {
			relearningChannelsOfProductService
					.relearnProductConfigurationFromBus(product);
		} catch (final ChannelException e) {
			interruptThread(e);
		}
	}

	public String getName() {
		return product.getIndividualAddress().toString();
	}

	@Override
	public void stopThread() {
		// Also calls stopRelearning on the channel relearning service that relearnProductChannels
		// uses.
		super.stopThread();
		relearningChannelsOfProductService.stopRelearning();
	}

	/**
	 * @param incEventAdmin
	 *            the eventAdmin to set
	 */
	protected void bindEventAdmin(final EventAdmin incEventAdmin) {
		eventAdmin = incEventAdmin;
	}

	/**
	 * Each unbind clears the reference only when it is the instance being unbound, so a late
	 * unbind of an old service leaves a newer binding in place.
	 */
	protected void unbindEventAdmin(final EventAdmin incEventAdmin) {
		if (eventAdmin == incEventAdmin) {
			eventAdmin = null;
		}
	}

	/**
	 * @param incCatalogService
	 *            the catalogService to set
	 */
	protected void bindCatalogService(final CatalogService incCatalogService) {
		catalogService = incCatalogService;
	}

	protected void unbindCatalogService(final CatalogService incCatalogService) {
		if (catalogService == incCatalogService) {
			catalogService = null;
		}
	}

	/**
	 * @param incProductService
	 *            the productService to set
	 */
	protected void bindProductService(
			final ProductMemoryService incProductService) {
		productService = incProductService;
	}

	protected void unbindProductService(
			final ProductMemoryService incProductService) {
		if (productService == incProductService) {
			productService = null;
		}
	}

	/**
	 * @param incProductKnxService
	 *            the productKnxService to set
	 */
	protected void bindProductKnxService(
			final ProductKnxService incProductKnxService) {
		productKnxService = incProductKnxService;
	}

	protected void unbindProductKnxService(
			final ProductKnxService incProductKnxService) {
		if (productKnxService == incProductKnxService) {
			productKnxService = null;
		}
	}

	/**
	 * @param incRelearningChannelsOfProductService
	 *            the relearningChannelsOfProductService to set
	 */
	protected void bindRelearningChannelsOfProductService(
			final RelearningChannelsOfProductService incRelearningChannelsOfProductService) {
		relearningChannelsOfProductService = incRelearningChannelsOfProductService;
	}

	protected void unbindRelearningChannelsOfProductService(
			final RelearningChannelsOfProductService incRelearningChannelsOfProductService) {
		if (relearningChannelsOfProductService == incRelearningChannelsOfProductService) {
			relearningChannelsOfProductService = null;
		}
	}

	/**
	 * @param incProductChannelsCreator
	 *            the productChannelsCreator to set
	 */
	protected void bindProductChannelsCreator(
			final ProductChannelsCreator incProductChannelsCreator) {
		productChannelsCreator = incProductChannelsCreator;
	}

	protected void unbindProductChannelsCreator(
			final ProductChannelsCreator incProductChannelsCreator) {
		if (productChannelsCreator == incProductChannelsCreator) {
			productChannelsCreator = null;
		}
	}
}
