/*
 * Mirrors the stored requests into in-memory downloadable items, one per product id, and keeps the
 * two in step. persistRequest and update write to RequestsConfiguration before touching the items,
 * while the removals change the items first and delete the stored requests afterwards. The items
 * map is guarded by synchronizing on itself. activate rebuilds it from the stored requests, so a
 * restart starts with the same queues. updateProductState also passes the state to the product
 * through ProductDAO. The downloader state and last flush date are plain fields outside that lock.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.constants.MessageConstants;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.DownloadItemState;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.DownloaderState;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.knxng.services.requestresponse.filtering.ResourceFilterDownloadableItem;
import com.welvera.knxng.services.requestresponse.filtering.ResourceFilterRequest;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the persistable requests in the configuration (RequestsConfiguration) and, in memory, one
 * downloadable item per product holding the product's pending requests. An item is IDLE while its
 * requests wait, DOWNLOADING while they run, ERROR once its product is blacklisted and DONE when
 * all its requests are finished. The downloader state and the last flush date are kept in
 * memory.
 */
@Component(immediate = true)
@Service(DownloadItemDAO.class)
public class DownloadItemDAOImpl implements DownloadItemDAO {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private RequestsConfiguration requestsConfiguration;

	@Reference
	private ProductDAO productDAO;

	/** downloadable items by product id */
	private final Map<Long, DownloadableItem> items = new HashMap<Long, DownloadableItem>();

	private DownloaderState downloaderState = DownloaderState.IDLE;

	private DateTime lastFlushDate;

	@Activate
	protected void activate() {
		// the items of the requests stored by an earlier run
		synchronized (items) {
			// The map is cleared first so a second activation does not add the stored requests
			// twice to items left from before.
			items.clear();
			for (Request request : getAllFromPersistence()) {
				addToItem(request);
			}
		}
	}

	/**
	 * The request ids of the product's item; without a product (a download of everything), those
	 * of every item.
	 */
	@Override
	public List<Long> getProductRequestIds(Long productId) {
		synchronized (items) {
			// A null product means every item: the ids of all items are concatenated in the map's
			// iteration order.
			if (productId == null) {
				List<Long> requestIds = new ArrayList<Long>();
				for (DownloadableItem item : items.values()) {
					requestIds.addAll(item.getRequestIds());
				}
				return requestIds;
			}
			DownloadableItem item = items.get(productId);
			// The ids are copied into a new list, so the caller's list does not share the item's.
			return item == null ? new ArrayList<Long>() : new ArrayList<Long>(item.getRequestIds());
		}
	}

	@Override
	public Collection<DownloadableItem> getDownloadableItems(Map<String, Object> filters) {
		synchronized (items) {
			// Both the input and the result are copied under the lock, so the filter works on a
			// snapshot and the caller owns the returned list.
			return new ArrayList<DownloadableItem>(new ResourceFilterDownloadableItem().filter(
					new ArrayList<DownloadableItem>(items.values()), filters));
		}
	}

	@Override
	public void removeRequestById(Long requestId) {
		if (requestId == null) {
			return;
		}
		Request stored = null;
		synchronized (items) {
			// Every item holding the id loses it. An item left without pending requests becomes
			// DONE but stays in the map.
			for (DownloadableItem item : items.values()) {
				if (item.contains(requestId)) {
					stored = item.remove(requestId);
					if (item.getPendingRequests().isEmpty()) {
						item.setState(DownloadItemState.DONE);
					}
				}
			}
		}
		// A request held by no item, such as one without product id (which addToItem skips), is
		// still looked up in the persistence so that it gets deleted.
		if (stored == null) {
			stored = findInPersistence(requestId);
		}
		if (stored != null) {
			removeFromPersistence(stored);
		}
	}

	@Override
	public boolean setDownloadItemsInError(Event event) {
		// An event without a productId changes nothing and returns false.
		Long productId = (Long) event.getProperty("productId");
		if (productId == null) {
			return false;
		}
		synchronized (items) {
			DownloadableItem item = items.get(productId);
			if (item == null) {
				return false;
			}
			// Only an item known here is set to ERROR. The return value tells the caller whether
			// such an item existed.
			item.setState(DownloadItemState.ERROR);
			return true;
		}
	}

	@Override
	public void updateProductState(Long productId, ProductState state) {
		if (productId == null || state == null) {
			return;
		}
		synchronized (items) {
			DownloadableItem item = items.get(productId);
			if (item != null) {
				// DOWNLOADING and BLACKLISTED map directly onto the item state. Any other state
				// gives DONE when the item has no pending request, and IDLE otherwise.
				if (ProductState.DOWNLOADING.equals(state)) {
					item.setState(DownloadItemState.DOWNLOADING);
				} else if (ProductState.BLACKLISTED.equals(state)) {
					item.setState(DownloadItemState.ERROR);
				} else if (item.getPendingRequests().isEmpty()) {
					item.setState(DownloadItemState.DONE);
				} else {
					item.setState(DownloadItemState.IDLE);
				}
			}
		}
		// The product state is written even when no item exists for the product. A DAO failure is
		// only logged.
		try {
			productDAO.updateState(productId, state);
		} catch (DAOException e) {
			// With the exception last in the array, SLF4J logs it as the throwable after filling
			// the two placeholders.
			logger.error("Could not set the state {} on the product {}", new Object[] { state, productId, e });
		}
	}

	@Override
	public DownloaderState getDownloadState() {
		return downloaderState;
	}

	@Override
	public DateTime getLastFlushDate() {
		return lastFlushDate;
	}

	@Override
	public void clear() {
		synchronized (items) {
			items.clear();
		}
		// The items are emptied before the stored requests are deleted one by one. A deletion that
		// fails is only logged.
		for (Request request : getAllFromPersistence()) {
			removeFromPersistence(request);
		}
	}

	@Override
	public void updateFlushDate() {
		lastFlushDate = DateTime.now();
	}

	@Override
	public void setDownloadState(DownloaderState state) {
		this.downloaderState = state;
	}

	@Override
	public void persistRequest(Request request) throws RequestResponseException {
		try {
			// The lookup scans all stored requests to choose between update and add.
			if (findInPersistence(request.getId()) != null) {
				requestsConfiguration.update(request);
			} else {
				requestsConfiguration.add(request);
			}
		} catch (ConfigurationException e) {
			throw new RequestResponseException("Could not persist the request " + request.getId(), e,
					RequestResponseExceptionCode.REQUEST_ERROR);
		}
		// The item changes only after the store succeeded. A ConfigurationException leaves the
		// items untouched.
		synchronized (items) {
			addToItem(request);
		}
	}

	/**
	 * The pending requests of the items in error: their product was blacklisted, so they left the
	 * queues and wait in their item until it is downloaded again. They are returned to be sent, so
	 * those set to WAIT (which the consumer skips) wait no more.
	 */
	@Override
	public List<Request> getFilteredWaitingRequestsFromPersistence(Map<String, Object> filter) {
		List<Request> waitingRequests = new ArrayList<Request>();
		synchronized (items) {
			for (DownloadableItem item : items.values()) {
				// Only items in ERROR contribute their pending requests.
				if (DownloadItemState.ERROR.equals(item.getState())) {
					waitingRequests.addAll(item.getPendingRequests());
				}
			}
		}
		List<Request> filtered = new ArrayList<Request>(new ResourceFilterRequest().filter(waitingRequests, filter));
		for (Request request : filtered) {
			// Only WAIT becomes IDLE. Requests in any other state are returned unchanged.
			if (MessageState.WAIT.equals(request.getState())) {
				request.setState(MessageState.IDLE);
			}
		}
		return filtered;
	}

	@Override
	public Collection<Request> getAllFromPersistence() {
		return requestsConfiguration.getRequests();
	}

	@Override
	public void removeRequests(Map<String, Object> filters) {
		Collection<Request> requestsToRemove = new ResourceFilterRequest().filter(getAllFromPersistence(), filters);
		synchronized (items) {
			// a removed product's item goes with it, even when none of its requests was left
			items.remove(filters.get(MessageConstants.REQUEST_GROUP_CONTAINS_PRODUCT_AND_LINKED));
			for (Request request : requestsToRemove) {
				// Iterating over a copy lets items.remove run inside the loop without a
				// ConcurrentModificationException.
				for (DownloadableItem item : new ArrayList<DownloadableItem>(items.values())) {
					// only the item that held the request is dropped once it has none left
					if (item.remove(request.getId()) != null && item.getPendingRequests().isEmpty()) {
						items.remove(item.getProductId());
					}
				}
			}
		}
		// The stored requests are deleted after the lock is released, and each failure is logged
		// on its own.
		for (Request request : requestsToRemove) {
			removeFromPersistence(request);
		}
	}

	@Override
	public void update(Collection<Request> requests) {
		for (Request request : requests) {
			try {
				// A failed update is only logged. The request still goes into its item.
				requestsConfiguration.update(request);
			} catch (ConfigurationException e) {
				logger.error("Could not update the request {}", request.getId(), e);
			}
			synchronized (items) {
				addToItem(request);
			}
		}
	}

	/**
	 * Puts the request in the item of its product (created when missing), which then waits.
	 */
	private void addToItem(Request request) {
		Long productId = request.getProductId();
		if (productId == null) {
			return;
		}
		DownloadableItem item = items.get(productId);
		if (item == null) {
			item = new DownloadableItem(productId);
			items.put(productId, item);
		}
		item.add(request);
		// An item in ERROR keeps that state when requests are added, so a blacklisted product's
		// item stays in error until its state is set again.
		if (!DownloadItemState.ERROR.equals(item.getState())) {
			item.setState(DownloadItemState.IDLE);
		}
	}

	private Request findInPersistence(Long requestId) {
		for (Request request : getAllFromPersistence()) {
			// Stored requests without an id are skipped, so a null requestId finds nothing.
			if (request.getId() != null && request.getId().equals(requestId)) {
				return request;
			}
		}
		return null;
	}

	private void removeFromPersistence(Request request) {
		try {
			requestsConfiguration.remove(request);
		} catch (ConfigurationException e) {
			logger.error("Could not remove the request {} from the persistence", request.getId(), e);
		}
	}

	protected void bindRequestsConfiguration(RequestsConfiguration requestsConfiguration) {
		this.requestsConfiguration = requestsConfiguration;
	}

	protected void unbindRequestsConfiguration(RequestsConfiguration requestsConfiguration) {
		// The reference is cleared only when the departing service is the bound one, so a
		// replacement bound earlier is kept.
		if (this.requestsConfiguration == requestsConfiguration) {
			this.requestsConfiguration = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}
}
