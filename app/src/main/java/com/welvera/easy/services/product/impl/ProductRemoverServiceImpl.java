/*
 * Removes one product and what is tied to it in a fixed order. It collects the group addresses the
 * product may free, deletes its channels, optionally factory-resets the device, deletes the
 * product through ProductMemoryService, drops its queued requests, releases the group addresses
 * and finally posts RESET or REMOVED. The reset type chooses between a reset whose failure is
 * ignored, a reset whose failure aborts the removal, or no reset. Channel, link and request
 * exceptions are rethrown as ProductException carrying their exception code.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.link.ChannelCleanerService;
import com.welvera.easy.services.link.utils.GroupAddressUtils;
import com.welvera.easy.services.product.FactoryResetType;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.ProductRemoverService;
import com.welvera.easy.services.reset.ResetProductKnxService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.osgi.fw.utils.validation.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ProductRemoverService}.
 *
 */
@Component
@Service(value = ProductRemoverService.class)
public class ProductRemoverServiceImpl implements ProductRemoverService {

	/** Unique way to log for this class */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ProductMemoryService productService;

	@Reference
	private RequestManager requestManager;

	@Reference
	private EventAdmin eventAdminService;

	@Reference
	private ChannelCleanerService channelCleanerService;

	@Reference
	private ResetProductKnxService resetProductKnxService;

	@Reference
	private GroupAddressUtils groupAddressUtils;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeProduct(Long productId, FactoryResetType factoryReset)
			throws ProductException {
		// A null id fails here; an unknown id then fails in checkIfIdDoesExist with
		// ENTITY_NOT_FOUND before anything is read.
		Preconditions.getInstance().checkNotNull("productId", productId);
		checkIfIdDoesExist(productId);

		final Product product = productDAO.findById(productId);
		Set<GroupAddress> releasableAddresses = null;

		// Every failure below is logged and rethrown as a ProductException; steps already done
		// stay done. A null factoryReset throws NullPointerException from the switch, which these
		// catches do not handle.
		try {
			// Read while the product and its channels are still stored; the later steps delete
			// them.
			releasableAddresses = getReleasableAddresses(product);

			removeChannels(productId);
			removeProduct(factoryReset, product);
			removeRequests(productId);
			// For a product whose media is not TP, releasableAddresses is null at this point.
			groupAddressUtils.releaseUnusedGroupAddresses(releasableAddresses);

			// NORMAL yields RESET; any other type, SAFE_MODE included, yields REMOVED. The event
			// is built from the product object read before the deletion.
			postEvent(FactoryResetType.NORMAL.equals(factoryReset) ? "com/welvera/knxng/services/product/ProductEvent/RESET"
					: "com/welvera/knxng/services/product/ProductEvent/REMOVED", product, false);

		} catch (ProductException ex) {
			logger.error("An error occured when deleting the product.", ex);
			// Rethrown unchanged, so the code and message from the failing step reach the caller.
			throw ex;
		} catch (GroupLinkException ex) {
			logger.error("An error occured when deleting the grouplink.", ex);
			throw new ProductException(ex, ex.getExceptionCode());
		} catch (ChannelException ex) {
			logger.error("An error occured when deleting the channel.", ex);
			throw new ProductException(ex, ex.getExceptionCode());
		} catch (RequestResponseException ex) {
			logger.error("An error occured when deleting the request in the queue.", ex);
			throw new ProductException(ex, ex.getExceptionCode());
		}
	}

	/**
	 * Throws ENTITY_NOT_FOUND when findById returned null. Group addresses are collected only for
	 * TP media; for any other media the result is null.
	 */
	private Set<GroupAddress> getReleasableAddresses(final Product product) throws ProductException {
		Set<GroupAddress> productGroupAddresses = null;

		if (product == null) {
			throw new ProductException("A product with the given id doesn't exist",
					ConfigurationExceptionCode.ENTITY_NOT_FOUND);
		}

		if (MediaType.TP.equals(product.getMedia())) {
			productGroupAddresses = productDAO.getGroupAddresses(product.getId());
		}

		return productGroupAddresses;
	}

	private void removeProduct(FactoryResetType factoryReset, final Product product) throws ProductException {

		// Example: SAFE_MODE runs a reset whose failure is only logged; NORMAL runs one whose
		// failure aborts with REQUEST_ERROR before the product is deleted; any other type skips
		// the reset.
		switch (factoryReset) {
		case SAFE_MODE:
			noFailureResetProduct(product);
			break;
		case NORMAL:
			try {
				resetProductKnxService.factoryReset(product, true, new int[0]);
			} catch (MasterResetException e) {
				throw new ProductException("error while factory reset of product", e, ProductExceptionCode.REQUEST_ERROR);
			}
			break;
		default:
			logger.debug("no factory reset done on product {}",
					product != null ? product.getId() : null);
			break;
		}

		// Reached only when the reset branch did not throw; deletes the product and releases its
		// index through the memory service.
		productService.removeProduct(product);
	}

	private void removeChannels(Long productId) throws GroupLinkException, ChannelException {
		final Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(productId))
				.build();

		final List<Channel> channelsToRemove = channelDAO.getChannels(filter);
		// The cleaner is given the channels before the DAO removes them, so it sees them while
		// they are still stored.
		channelCleanerService.prepareRemoval(channelsToRemove);
		channelDAO.removeChannels(channelsToRemove, true);
	}

	/**
	 * A MasterResetException is swallowed, so a SAFE_MODE removal goes on even when the device
	 * can't be reset.
	 */
	private void noFailureResetProduct(final Product product) {
		try {
			resetProductKnxService.factoryReset(product, false, new int[] {3 });
		} catch (final MasterResetException e) {
			logger.debug("Factory reset during product removing failed - not an error", e);
		}
	}

	private void removeRequests(long productId) throws RequestResponseException {
		final Map<String, Object> filterRequestManager = new HashMap<String, Object>();
		// The product id goes to the request manager under this filter key; the caller's id is
		// non-null by the earlier precondition, so unboxing it cannot fail.
		filterRequestManager.put("group_contains_product_and_linked", Long.valueOf(productId));
		requestManager.removeRequests(filterRequestManager);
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
	 * Post event.
	 *
	 * @param topic
	 *            the topic
	 * @param product
	 *            the product
	 * @param rollback
	 *            the send rollback parameter due to product wrapper
	 */
	private void postEvent(String topic, Product product, boolean rollback) {
		// The only caller passes false.
		final Map<String, Object> params = product.getParamsFromProduct(rollback);
		eventAdminService.postEvent(new Event(topic, params));
	}

	/**
	 * Bind the product dao.
	 *
	 * @param productDAO
	 *            the product dao
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	/**
	 * Unbind the product dao.
	 *
	 * @param dao
	 *            the dao
	 */
	protected void unbindProductDAO(ProductDAO dao) {
		// Each unbind clears its field only when the departing reference is the one held, so an
		// unbind that arrives after a rebind leaves the new service in place.
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	/**
	 * Bind the channel dao.
	 *
	 * @param channelDAO
	 *            the channel dao
	 */
	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * Unbind the channel dao.
	 *
	 * @param dao
	 *            the dao
	 */
	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	/**
	 * Bind the product service.
	 *
	 * @param productService
	 *            the product service
	 */
	protected void bindProductService(ProductMemoryService productService) {
		this.productService = productService;
	}

	/**
	 * Unbind the product service.
	 *
	 * @param service
	 *            the product service
	 */
	protected void unbindProductService(ProductMemoryService service) {
		if (this.productService == service) {
			this.productService = null;
		}
	}

	/**
	 * Bind the request service
	 *
	 * @param requestService
	 *            the request service
	 */
	protected void bindRequestManager(RequestManager requestService) {
		this.requestManager = requestService;
	}

	/**
	 * Unbind the request service
	 *
	 * @param requestService
	 *            the request service
	 */
	protected void unbindRequestManager(RequestManager requestService) {
		if (this.requestManager == requestService) {
			this.requestManager = null;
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

	/**
	 * Bind channelCleanerService
	 *
	 * @param channelCleanerService
	 */
	protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
		this.channelCleanerService = channelCleanerService;
	}

	/**
	 * Unbind channelCleanerService
	 *
	 * @param channelCleanerService
	 */
	protected void unbindChannelCleanerService(ChannelCleanerService channelCleanerService) {
		if (this.channelCleanerService == channelCleanerService) {
			this.channelCleanerService = null;
		}
	}

	/**
	 * Bind resetProductKnxService
	 *
	 * @param resetProductKnxService
	 */
	protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
		this.resetProductKnxService = resetProductKnxService;
	}

	/**
	 * Unbind resetProductKnxService
	 *
	 * @param resetProductKnxService
	 */
	protected void unbindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
		if (this.resetProductKnxService == resetProductKnxService) {
			this.resetProductKnxService = null;
		}
	}

	/**
	 * Bind groupAddressUtils
	 *
	 * @param groupAddressUtils
	 */
	protected void bindGroupAddressUtils(GroupAddressUtils groupAddressUtils) {
		this.groupAddressUtils = groupAddressUtils;
	}

	/**
	 * Unbind groupAddressUtils
	 *
	 * @param groupAddressUtils
	 */
	protected void unbindGroupAddressUtils(GroupAddressUtils groupAddressUtils) {
		if (this.groupAddressUtils == groupAddressUtils) {
			this.groupAddressUtils = null;
		}
	}

}
