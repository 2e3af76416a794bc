package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.RequestQueue;
import com.welvera.knxng.services.requestresponse.constants.QueueConstants;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.event.RequestFinishedEvent;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.knxng.services.requestresponse.filtering.ResourceFilterRequest;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;

/**
 * Queue manager implementation
 */
@Component(metatype = true)
@Service(QueueManager.class)
@Properties(@Property(label = "maxQueue", description = "Number of elements in queue", name = "maxQueue", intValue = 10000))
public class QueueManagerImpl implements QueueManager {
	
	/**
	 * Requests that are not considered as high priority.
	 * These requests will be added to their product queue or to the default queue
	 */
	private static final String[] NOT_HIGH_PRIORITY_REQUESTS = new String[] {
		"Parameter",
		"GroupAddress",
		"Label",
		"Translation",
		"Version"
	};
	
	/**
	 * Capacity of every queue created on demand, including replacements for flush and non-flush
	 * queues. Only the high priority queue built at activation is sized from maxQueue.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 1000;

	@Reference
	private EventAdmin eventAdminService;
	
	@Reference
	private ProductDAO productDao;
	
	/**
	 * Provider Tracker
	 */
	private RequestProviderTracker providerTracker;
	
	/**
	 * Map of Request queues by queue id
	 */
	private final Map<String, RequestQueue> requestQueues = new HashMap<String, RequestQueue>();
	
	/**
	 * Has queue capacity changed in stored properties
	 */
	private boolean queueCapacityChanged = false;

	/**
	 * Queue capacity
	 */
	private int queueCapacity;
	
	@Activate
	protected void activate(BundleContext bc, Map<String, Object> map) {
		// Configuration is read before the high priority queue is built, because that queue is
		// sized from queueCapacity.
		loadConfigurationProperties(map);
		providerTracker = new RequestProviderTracker(bc);
		initHighPriorityQueue();
	}
	
	/**
	 * Load internal property value from configuration map
	 * @param map configuration map
	 */
	private void loadConfigurationProperties(Map<String, Object> map) {
		// An absent maxQueue keeps the current capacity. The value must be an Integer, since any
		// other type fails the cast.
		if (map.get("maxQueue") != null) {
			int newMaxQueue = (Integer) map.get("maxQueue");
			// queueCapacity starts at 0, so the first activation with maxQueue set always marks it
			// as changed.
			if (newMaxQueue != queueCapacity) {
				queueCapacityChanged = true;
			}
			this.queueCapacity = newMaxQueue;
		}
	}
	
	/**
	 * Init request queue for high priority requests
	 */
	private void initHighPriorityQueue() {
		RequestQueue highPriorityQueue = requestQueues.get(QueueConstants.HIGH_PRIORITY_QUEUE_ID);
		if (highPriorityQueue == null || queueCapacityChanged) {
			RequestQueue newRequestQueue = new RequestQueue(QueueConstants.HIGH_PRIORITY_QUEUE_ID, queueCapacity, new QueueRequestComparator());
			// Pending requests are moved into the resized queue so that a capacity change loses
			// none of them. The flag is cleared only in this branch, so after replacing an empty
			// queue it stays set and the next call rebuilds the queue again.
			if (highPriorityQueue != null && !highPriorityQueue.isEmpty()) {
				highPriorityQueue.drainTo(newRequestQueue);
				queueCapacityChanged = false;
			}
			requestQueues.put(QueueConstants.HIGH_PRIORITY_QUEUE_ID, newRequestQueue);
		}
	}

	@Override
	public List<Request> getRequestsFromQueues(Map<String, Object> filter) {
		List<Request> requestsFromQueues = new ArrayList<Request>();
		// Each queue is filtered and sorted on its own, so the result is ordered within each queue
		// only, with queues in map iteration order.
		for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
			requestsFromQueues.addAll(getRequestsFromQueue(filter, queue));
		}
		return requestsFromQueues;
	}
	
	/**
	 * Retrieves requests from given queue 
	 * @param filter request filter
	 * @param queue queue to filter
	 * @return list of requests extracted from given queue
	 */
	private List<Request> getRequestsFromQueue(Map<String, Object> filter, BlockingQueue<Request> queue) {
		Collection<Request> filteredRequests = new ResourceFilterRequest().filter(queue, filter);
		List<Request> pendingRequests = new ArrayList<Request>(filteredRequests);
		Collections.sort(pendingRequests, new QueueRequestComparator());
		return pendingRequests;
	}

	@Override
	public void removeFromQueues(List<Request> pendingRequests) {
		for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
			queue.removeAll(pendingRequests);
		}
	}
	
	/**
	 * Recovers request queue with given id.<br/>
	 * Creates a new queue if id is not matching with an existing non flush queue.
	 * @param groupId queue group id
	 * @return request queue
	 */
	private RequestQueue getQueueById(String groupId) throws RequestResponseException {
		// An existing flush queue under this id is replaced rather than reused, and its pending
		// requests are moved into the replacement. The replacement gets
		// DEFAULT_QUEUE_SIZE, even for the high priority id.
		if (requestQueues.containsKey(groupId) && !requestQueues.get(groupId).isFlush()) {
			return requestQueues.get(groupId);
		}
		RequestQueue queue = new RequestQueue(groupId, DEFAULT_QUEUE_SIZE, new QueueRequestComparator());
		RequestQueue previousQueue = requestQueues.get(groupId);
		if (previousQueue != null) {
			previousQueue.drainTo(queue);
		}
		requestQueues.put(groupId, queue);
		return queue;
	}
	
	/**
	 * Retrieves a flush request queue by id.<br/>
	 * Creates a new flush queue if id is not matching with an existing flush queue.
	 * @param queueId flush queue id
	 * @return flush queue
	 * @throws RequestResponseException if queue id is null
	 */
	private RequestQueue getFlushQueueById(String queueId) throws RequestResponseException {
		if (queueId == null) {
			throw new RequestResponseException("null queue id", RequestResponseExceptionCode.UNKNOWN_ERROR);
		}
		
		// The same applies in reverse. A non-flush queue with this id, including a product queue
		// or the high priority queue, is replaced by a new flush queue that takes its pending requests.
		if (requestQueues.containsKey(queueId) && requestQueues.get(queueId).isFlush()) {
			return requestQueues.get(queueId);
		}
		RequestQueue queue =  new RequestQueue(queueId, true, DEFAULT_QUEUE_SIZE, new QueueRequestComparator());
		RequestQueue previousQueue = requestQueues.get(queueId);
		if (previousQueue != null) {
			previousQueue.drainTo(queue);
		}
		requestQueues.put(queueId, queue);
		return queue;
	}

	@Override
	public RequestQueue getWorkflowQueue() {
		if (requestQueues.get(QueueConstants.WORKFLOW_QUEUE_ID) == null) {
			RequestQueue requestQueue = new RequestQueue(QueueConstants.WORKFLOW_QUEUE_ID, DEFAULT_QUEUE_SIZE, new QueueRequestComparator());
			requestQueues.put(QueueConstants.WORKFLOW_QUEUE_ID, requestQueue);
		}
		return requestQueues.get(QueueConstants.WORKFLOW_QUEUE_ID);
	}

	@Override
	public RequestQueue queue(Request request) throws RequestResponseException {
		RequestQueue queue = null;
		// A null request queues nothing and returns null. When the queue is full, it has already
		// been created and registered in the map before the exception is thrown.
		if (request != null) {
			queue = getQueueById(getQueueId(request));
			if (!queue.offer(request)) {
				throw new RequestResponseException(
					"Impossible to add request. The queue is full.", 
					RequestResponseExceptionCode.FULL_REQUEST_QUEUE
				);
			}
		}
		return queue;
	}
	
	@Override
	public RequestQueue flush(Request request) throws RequestResponseException {
		RequestQueue queue = null;
		if (request != null) {
			queue = getFlushQueueById(getQueueId(request));
			if (!queue.offer(request)) {
				throw new RequestResponseException(
					"Impossible to add request. The queue is full.", 
					RequestResponseExceptionCode.FULL_REQUEST_QUEUE
				);
			}
		}
		return queue;
	}
	
	/**
	 * Retrieves the queue in which the request has to be added.
	 * The queue can be the global high priority queue, a product queue or the default queue.
	 * @return id of the queue in which the request has to be added.
	 * @throws RequestResponseException if an error occurs on product research
	 */
	private String getQueueId(Request request) throws RequestResponseException {
		// A product id whose product exists is routed by getIdByProduct. A product id with no
		// product goes to the high priority queue whatever the type. Without a product id, low
		// priority types go to the default queue and the rest to high priority. The id must parse
		// as a long.
		String productId = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
		if (productId != null) {
			Product product = productDao.findById(Long.valueOf(productId));
			if (product != null) {
				return getIdByProduct(request, productId, product);
			}
			return QueueConstants.HIGH_PRIORITY_QUEUE_ID;
		}
		if (isNotHighPriority(request)) {
			return QueueConstants.DEFAULT_QUEUE_ID;
		}
		return QueueConstants.HIGH_PRIORITY_QUEUE_ID;
	}
	
	/**
	 * Compute the queue in which the given request has to be added.
	 * @param request request to add
	 * @param productId product id ( will be returned by function if product media is TP )
	 * @param product product which is the target of given request
	 * @return queue id in which the request has to be added.
	 */
	private String getIdByProduct(Request request, String productId, Product product) {
		// TP products always get their own queue, while other media keep only low priority types
		// there. For example, a "Parameter" request to a non-TP product goes to the product queue,
		// but a type matching no entry goes to high priority.
		if (MediaType.TP.equals(product.getMedia())) {
			return productId;
		}
		if (isNotHighPriority(request)) {
			return productId;
		}
		return QueueConstants.HIGH_PRIORITY_QUEUE_ID;
	}

	/**
	 * Check if given request is not in the high priority requests.
	 * @param request request to check
	 * @return true if given request is not in the high priority requests list, false otherwise
	 */
	private boolean isNotHighPriority(Request request) {
		for (String lowPriorityRequest : NOT_HIGH_PRIORITY_REQUESTS) {
			// This is a case-sensitive substring match, so a type such as "ReadParameterValue"
			// counts as low priority. A null type throws.
			if (request.getType().contains(lowPriorityRequest)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void optimizeRequests() {
		for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
			optimizeRequests(queue);
		}
	}
	
	/**
	 * Optimize requests in given queue.<br/>
	 * Removed requests are notified as finished.
	 * @param queue queue to optimize
	 */
	private void optimizeRequests(BlockingQueue<Request> queue) {
		new RequestOptimizer(queue, providerTracker).execute(new RequestOptimizerAction() {
			
			@Override
			public void onRemove(Request request) {
				// The removed request is taken out of every queue, not only the one being
				// optimized, and is posted as finished with null as second argument.
				removeRequest(request);
				eventAdminService.postEvent(new RequestFinishedEvent(request, null));
			}
		});
	}

	@Override
	public void clear() {
		for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
			queue.clear();
		}
	}

	@Override
	public void removeRequest(Request request) {
		for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
			queue.remove(request);
		}
	}

	@Override
	public void removeRequests(Map<String, Object> filter) {
		List<Request> pendingRequests = getRequestsFromQueues(filter);
		removeFromQueues(pendingRequests);
	}
	
	@Override
	public RequestQueue getNextQueue(Collection<RequestQueue> consumedQueues) {
		RequestQueue nextQueue = null;
		for (RequestQueue queue : new ArrayList<RequestQueue>(requestQueues.values())) {
			if (!isConsumed(consumedQueues, queue)) {
				if (!CollectionUtils.isNullOrEmpty(queue)) {
					// A non-empty, unconsumed high priority queue is returned at once, whatever
					// the map iteration order.
					if (QueueConstants.HIGH_PRIORITY_QUEUE_ID.equals(queue.getId())) {
						return queue;
					}
					// The candidate is replaced whenever isLowerPriority returns true. On a full
					// tie the first queue met in HashMap order is kept, and that order is
					// unspecified.
					if (isLowerPriority(nextQueue, queue)) {
						nextQueue = queue;
					}
				}
			}
		}
		return nextQueue;
	}
	
	/**
	 * Check if a queue is consumed in the given request queue collection.
	 * @return true if queue is found in given collection
	 */
	private boolean isConsumed(Collection<RequestQueue> consumedQueues, RequestQueue queue) {
		// A null collection means no queue has been consumed yet.
		return consumedQueues != null && consumedQueues.contains(queue);
	}
	
	/**
	 * Compute queue priority. 
	 * @param first request queue 
	 * @param second request queue to compare to
	 * @return true if second request queue has a lower priority to give to first one, false otherwise
	 */
	private boolean isLowerPriority(RequestQueue first, RequestQueue second) {
		// Here true means second replaces first as the chosen queue. Flush is checked before RF
		// mixte, and only when neither decides does the larger queue win, e.g. 5 pending over 3.
		if (first == null) {
			return true;
		}
		
		Boolean flushLowerPriority = isFlushLowerPriority(first, second);
		if (flushLowerPriority != null) {
			return flushLowerPriority;
		}
		Boolean rfMixtePriority = isRfMixteLowerPriority(first, second);
		if (rfMixtePriority != null) {
			return rfMixtePriority;
		}
		
		return second.size() > first.size();
	}
	
	/**
	 * Compute queue priority only if one of the given queues is flush queue.
	 * @param first request queue 
	 * @param second request queue to compare to
	 * @return true if second request queue has a lower priority to give to first one, false otherwise.<br/>
	 * Returns null if none of queue is flush queue ( or both of them are )
	 */
	private Boolean isFlushLowerPriority(RequestQueue first, RequestQueue second) {
		// In getNextQueue a flush queue is always picked over a non-flush one.
		if (first.isFlush() && !second.isFlush()) {
			return false;
		}
		if (second.isFlush() && !first.isFlush()) {
			return true;
		}
		return null;
	}
	
	/**
	 * Compute queue priority only if one of the given queues is associated
	 * to a RF mixte product. If there is a RF mixte queue, it will have 
	 * a lower priority than other queues.
	 * @param first request queue 
	 * @param second request queue to compare to
	 * @return true if second request queue has a lower priority to give to first one, false otherwise. <br/>
	 * Return null if none of queue is associated to a RF mixte product ( or both of them are )
	 */
	private Boolean isRfMixteLowerPriority(RequestQueue first, RequestQueue second) {
		// In getNextQueue, false keeps an RF mixte first and true switches to an RF mixte second.
		// An RF mixte queue is therefore picked over a non-RF-mixte one of the same flush kind.
		if (isRfMixte(first) && !isRfMixte(second)) {
			return false;
		}
		if (isRfMixte(second) && !isRfMixte(first)) {
			return true;
		}
		return null;
	}
	
	/**
	 * Check if request queue is associated to a RF mixte product.
	 * @param queue request queue
	 * @return true if request queue is associated to a RF mixte product, false otherwise
	 */
	private boolean isRfMixte(RequestQueue queue) {
		if (queue.isAProductQueue()) {
			// Product queue ids must parse as a long. Each call does a product lookup, so one
			// comparison in getNextQueue can run up to four lookups.
			Product product = productDao.findById(Long.valueOf(queue.getId()));
			return product != null && product.isRfMixte();
		}
		return false;
	}

	@Override
	public boolean isCouplerConfigurationRequest(Request request) {
		String mediaType = EasyGroupFormatter.getMediaType(request);
		// Only RF requests qualify, and among them only types outside the low priority list.
		if (MediaType.RF.name().equals(mediaType)) {
			return !isNotHighPriority(request);
		}
		return false;
	}
	
	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}
	
	protected void unbindEventAdminService(EventAdmin admin) {
		// Comparing with the current reference stops an unbind that arrives after a new bind from
		// clearing the newer service.
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}
	
	protected void bindProductDao(ProductDAO productDao) {
		this.productDao = productDao;
	}
	
	protected void unbindProductDao(ProductDAO dao) {
		// Same guard as for the event admin reference.
		if (this.productDao == dao) {
			this.productDao = null;
		}
	}
}
