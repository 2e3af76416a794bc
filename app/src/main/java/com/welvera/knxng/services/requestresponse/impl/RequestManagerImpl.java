/*
 * Accepts requests, stores those flagged for persistence through the download-item DAO, and hands
 * them to the consumer manager, while an EventAdmin handler keeps queues and persistence in step
 * with request, product, channel and coupler events. The component must be activated first,
 * because activate sets the bundle context and provider tracker that synchronous processing, event
 * registration and flushRequest rely on. Synchronous callers register a blocking handler keyed on
 * request ids before adding their requests, then wait for a FINISHED, BLACKLISTED or ERROR event.
 * Most public mutators and the event handler synchronize on this instance, and they share the
 * reload flag and cancelState.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.link.LinkRequestTypeEnum;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.constants.EasyGroupConstants;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.RunningState;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.event.RequestFinishedEvent;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.knxng.services.requestresponse.utils.RequestsBlockingEventHandler;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.welvera.utils.session.impl.CouplerSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyOption;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service(RequestManager.class)
@Properties({ @Property(label = "ProcessMode", description = "Mode of processing", name = "ProcessMode", value = "DIRECT", options = {
        @PropertyOption(name = "DIRECT", value = "Direct"), @PropertyOption(name = "BATCH", value = "Batch"), @PropertyOption(name = "CYCLIC", value = "Cyclic") }),
        @Property(label = "CyclicTimer", description = "Time between flush in millis", name = "CyclicTimer", intValue = 300000) })
public class RequestManagerImpl extends AbstractAsyncEventHandler implements RequestManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Wait limit passed to waitForBarrier by both synchronous entry points; if it runs out, the
    // caller gets RESPONSE_NOT_RECEIVED.
    private static final int REQUEST_TIMEOUT = 60;

    private static final String NO_ID_IN_EVENT = "Could not find an id in the received event. Doing nothing.";

    private BundleContext bc;
    // Filled from the CyclicTimer configuration property; stays 0 when activation supplies no map
    // or no such key.
    private long cyclicTime;
    @Reference
    EventAdmin eventAdminService;
    private ServiceRegistration eventRegistration;
    @Reference
    private ProductDAO productDAO;
    // Created in activate and passed to each RequestOptimizer built by flushRequest, which asks it
    // for the request providers.
    RequestProviderTracker providerTracker;
    // When true, canBeConsumed rejects every request even while the consumer runs; it changes only
    // through setCancelState.
    private boolean cancelState = false;

    @Reference
    private ConsumerManager consumerManager;
    @Reference
    private QueueManager queueManager;
    @Reference
    private DownloadItemDAO downloadItemDAO;
    @Reference
    private CouplerSessionManager couplerSessionManager;

    // Starts true so the first loadFromPersistence queues the persisted requests; that load clears
    // it and clear sets it again, so a reload happens at most once per clear.
    private boolean isNeedReloadFromPersistence = true;

    @Activate
    public void activate(ComponentContext ctxt, Map<String, Object> map) {
        logger.debug("RequestManagerImpl : Activate");
        // The bundle context must be stored before the tracker, the event registration and any
        // synchronous call, because all of them use bc.
        this.bc = ctxt.getBundleContext();
        loadConfigurationProperties(map);
        providerTracker = new RequestProviderTracker(bc);

        // This guard stops a repeated activation without a deactivation from registering the
        // handler twice.
        if (eventRegistration == null) {
            eventRegistration = this.registerEventHandling();

        }
    }

    @Deactivate
    public void deactivate() {
        // Nulling the registration lets a later activate register the handler again.
        if (eventRegistration != null) {
            eventRegistration.unregister();
            eventRegistration = null;
        }
    }

    public Event processRequestSynchronously(Request request) throws RequestResponseException {

        // A request on a known product can be held back as blacklisted, and unblockCaller then
        // publishes BLACKLISTED under its id, so that topic also ends the wait; other requests
        // wait for FINISHED or ERROR instead.
        if (isRequestOnExistingProduct(request)) {
            return processRequestSynchronously(request, REQUEST_TIMEOUT, "com/welvera/knxng/services/requestEvent/Request/FINISHED",
                    "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED");
        }
        return processRequestSynchronously(request, REQUEST_TIMEOUT, "com/welvera/knxng/services/requestEvent/Request/FINISHED",
                "com/welvera/knxng/services/requestEvent/Request/ERROR");

    }

    private boolean isRequestOnExistingProduct(Request request) {
        // Null when the group carries no product id, and the request then counts as not being on
        // an existing product.
        String idOfProduct = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
        return idOfProduct == null ? false : productDAO.idExists(Long.valueOf(idOfProduct));
    }

    private Event processRequestSynchronously(Request request, int timeout, String... topics)
            throws RequestResponseException {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", request.getId());

        // The handler is given the request id as its match property and is registered before
        // addRequest, so a response fired while the request is being consumed can already be
        // captured.
        BlockingEventHandler blocker = BlockingEventHandlerFactory.getBlockingEventHandler(bc, properties, topics);
        // If addRequest throws, for example because consuming is stopped, the exception propagates
        // before any waiting starts.
        addRequest(request);
        logger.debug("wait for request of id {} type {} and group {}", request.getId(), request.getType(),
                request.getGroup());

        waitForBarrier(timeout, blocker);
        // Returns the first captured event, or null when the handler captured none.
        return CollectionUtils.isNullOrEmpty(blocker.getEvents()) ? null : blocker.getEvents().get(0);
    }

    private void waitForBarrier(int timeout, BlockingEventHandler blocker) throws RequestResponseException {
        // Waiting only happens while the consumer reports RUNNING; otherwise the caller gets
        // CANCEL_REQUEST_ERROR at once rather than a timeout.
        if (RunningState.RUNNING.equals(consumerManager.getRunningState())) {
            try {
                blocker.waitForBarrier(timeout);
            } catch (EventNotReceivedException e) {
                // A response that does not arrive within the timeout surfaces as
                // RESPONSE_NOT_RECEIVED, wrapping the original exception.
                throw new RequestResponseException("Response of request was not received in time", e,
                        RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED);
            }
        } else {
            throw new RequestResponseException("Synchronous request cannot be consumed as consumer is in "
                    + consumerManager.getRunningState() + " state",
                    RequestResponseExceptionCode.CANCEL_REQUEST_ERROR);
        }
    }

    private void loadConfigurationProperties(Map<String, Object> map) {
        logger.debug("RequestManagerImpl : loadConfigurationProperties");
        if (map == null) {
            return;
        }

        if (map.get("CyclicTimer") != null) {
            // The configured value must be an Integer, or this cast throws ClassCastException; the
            // annotation default is 300000.
            cyclicTime = (Integer) map.get("CyclicTimer");
            logger.debug("cyclicTime : " + cyclicTime);
        }
    }

    private ServiceRegistration registerEventHandling() {

        Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
        // Each topic here needs a matching case in doHandleEvent, or it falls to the default
        // branch and is only logged as unknown. The ERROR topic used by synchronous waits is not
        // listed, so this handler does not subscribe to it.
        String[] topics = { 
                "com/welvera/knxng/services/product/ProductEvent/REMOVED",
                "com/welvera/knxng/services/product/ProductEvent/RESET",
                "com/welvera/knxng/services/channel/ChannelEvent/REMOVED",
                "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CLEAR_QUEUES",
                "com/welvera/knxng/services/requestEvent/Request/DELETED", "com/welvera/knxng/services/requestEvent/Request/FINISHED",
                "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED",
                "com/welvera/knxng/services/coupler/REPLACED" };

        dict.put("event.topics", topics);

        return bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /**
     * Add a request for processing by the consumer
     * 
     * @param request
     *            the request to process
     * @throws RequestResponseException
     *             if the request cannot be consumed or has not been processed
     *             correctly by the consumer
     */
    public void addRequest(Request request) throws RequestResponseException {
    	// canBeConsumed either returns true or throws, so past this test the request is consumed
    	// or an exception escapes.
    	if (canBeConsumed(request)) {
    		logger.debug("Add new request id {} type {} to requestManager", request.getId(), request.getType());
            // A coupler configuration request runs inside a coupler session opened with this
            // manager passed in; the finally block closes it even when consumption throws.
            boolean isCouplerConfigurationRequest = queueManager.isCouplerConfigurationRequest(request);
            try {
                if(isCouplerConfigurationRequest){
                    couplerSessionManager.open(this);
                }

                consumeRequest(request);
            } finally {
                if(isCouplerConfigurationRequest){
                    couplerSessionManager.close();
                }
            }
        }
    }

    // Synchronized, so persisting and consuming one request cannot interleave with flushes,
    // removals or event handling on the same instance.
    private synchronized void consumeRequest(Request request) throws RequestResponseException {
        // A non-persistent request goes straight to the consumer and leaves no download item.
        if (!request.isPersist()) {
            logger.debug("skip downloadable item for request {}", request.toString());
            consumerManager.consume(request);
        } else if (isPersistedValid(request)) {
            downloadItemDAO.persistRequest(request);
            // A factory reset is consumed even on a blacklisted product; the short-circuit also
            // skips the blacklist lookup and its state change. Other requests on a blacklisted
            // product stay persisted with state WAIT.
            if (isMasterReset(request) || !isOnBlacklistedProduct(request)) {
                consumerManager.consume(request);
            } else {
                request.setState(MessageState.WAIT);
                // Publishes BLACKLISTED for this request id so that a synchronous caller stops
                // waiting.
                unblockCaller(request);
            }
        } else {
            // An invalid persistent request is neither stored nor consumed. A FINISHED event with
            // no response is sent synchronously, so anyone waiting on it is released.
            eventAdminService.sendEvent(new RequestFinishedEvent(request, null));
            logger.error("request of id {} and type {} is invalid and not processed by request manager",
                    request.getId(), request.getType());
        }
    }
    // Returns true only for a non-null request while nothing is cancelled and the consumer is
    // RUNNING. Every other case throws: NO_REQUEST for null, CANCEL_REQUEST_ERROR otherwise.
    private boolean canBeConsumed(Request request) throws RequestResponseException{
        if (request != null) {
            if (!cancelState && RunningState.RUNNING.equals(consumerManager.getRunningState())) {
                return true;
            } else {
                // Even when rejected, a valid persistent request is written to persistence before
                // the exception is thrown, so it stays among the persisted requests.
                if (isPersistedValid(request)) {
                    if (request.isPersist()) {
                        downloadItemDAO.persistRequest(request);
                    }
                }
                throw new RequestResponseException(
                        "Request consuming is not running, request can not be processed by request manager",
                        RequestResponseExceptionCode.CANCEL_REQUEST_ERROR);
            }
        }
        throw new RequestResponseException("Null request, can not be processed by request manager", RequestResponseExceptionCode.NO_REQUEST);
    }

    private boolean isPersistedValid(Request request) {
        // A request is valid when its whole group matches EasyGroupConstants.GROUP_FORMAT_REGEXP
        // and it does not ask to skip its downloadable item.
        return request != null && EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(request.getGroup()).matches()
                && !request.isSkipDownloadableItem();
    }

    // The event carries id and productId. Synchronous blockers read the id, and
    // changeRequestStateInQueue reads productId to mark that product's queued requests WAIT.
    private void unblockCaller(Request request) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", request.getId());
        params.put("productId", request.getProductId());
        eventAdminService.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED", params));
    }

    private boolean isMasterReset(Request request) {
        // A master reset is recognised only by the request type string factoryReset.
        return "factoryReset".equals(request.getType());
    }

    // Besides answering, this marks the request WAIT when its product exists and is BLACKLISTED. A
    // request whose group has no product id, or whose product is not found, counts as not
    // blacklisted.
    private boolean isOnBlacklistedProduct(Request request) {
        String productId = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
        if (productId != null) {
            Product product = productDAO.findById(Long.valueOf(productId));
            if (product != null && product.getState() == ProductState.BLACKLISTED) {
                logger.debug("Request {} is on a Blacklisted Product: state is set to wait", request.getId());
                request.setState(MessageState.WAIT);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the requests matching the filter from the queues and from the
     * persistence.
     * 
     * @param filter
     *            the result filtering parameters
     */
    public synchronized void removeRequests(Map<String, Object> filter) {

        // The queues are cleared first, then persistence, using the same filter map for both.
        queueManager.removeRequests(filter);
        downloadItemDAO.removeRequests(filter);
    }

    /**
     * Flush the requests matching the filter from the queues and the waiting
     * ones from the persistence, optimize them and hand them to the consumer.
     * 
     * @return the requests found before optimization
     * @throws RequestResponseException
     */
    public synchronized List<Request> flushRequest(Map<String, Object> filter) throws RequestResponseException {
        logger.debug("flush requests");
        // This list is extended below with persisted requests, so it must be mutable.
        List<Request> pendingRequests = queueManager.getRequestsFromQueues(filter);
        // These requests are taken out of the queues here; they reach the consumer through the
        // flush call below.
        queueManager.removeFromQueues(pendingRequests);

        // Persisted requests in a waiting state join the batch, and the merged list is ordered by
        // QueueRequestComparator before optimization.
        pendingRequests.addAll(downloadItemDAO.getFilteredWaitingRequestsFromPersistence(filter));
        Collections.sort(pendingRequests, new QueueRequestComparator());

        // Snapshot of the sorted batch taken before the optimizer drops anything. The method
        // returns this snapshot, not the list that is flushed.
        final List<Request> foundRequests = new ArrayList<Request>(pendingRequests);
        new RequestOptimizer(pendingRequests, providerTracker).execute(new RequestOptimizerAction() {
            @Override
            public void onRemove(Request request) {
                // RequestOptimizer iterates over its own copy, so removing from pendingRequests
                // here does not disturb that loop.
                pendingRequests.remove(request);
                queueManager.removeRequest(request);
                // Posted asynchronously, so this thread does not wait for the handlers of the
                // dropped request's finished event.
                eventAdminService.postEvent(new RequestFinishedEvent(request, null));
            }
        });

        // Only the requests that survived optimization are handed to the consumer.
        consumerManager.flush(pendingRequests);
        return foundRequests;
    }

    // Synchronized, so each event is handled under the same lock as the public mutators it calls,
    // and those calls re-enter that lock.
    protected synchronized void doHandleEvent(Event event) {

        switch (event.getTopic()) {
        case "com/welvera/knxng/services/requestEvent/Request/FINISHED":
            // Only events flagged persist remove their download item, but every FINISHED event
            // sets the product named by product.id to OK.
            if (isPersistedRequest(event)) {
                downloadItemDAO.removeRequestById((Long) event.getProperty("id"));
            }

            downloadItemDAO.updateProductState((Long) event.getProperty("product.id"), ProductState.OK);
            break;
        case "com/welvera/knxng/services/requestEvent/Request/DELETED":
            onRequestDeleted(event);
            break;
        case "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED":
            onProductBlacklisted(event);
            break;
        case "com/welvera/knxng/services/product/ProductEvent/REMOVED":
        // Both topics remove requests through the group_contains_product_and_linked filter, so a
        // reset product is handled exactly like a removed one.
        case "com/welvera/knxng/services/product/ProductEvent/RESET":
            onProductRemoved((Long) event.getProperty("product.id"));
            break;
        case "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CLEAR_QUEUES":
            onMasterResetEndedEvent();
            break;
        case "com/welvera/knxng/services/channel/ChannelEvent/REMOVED":
            onChannelRemoved(event);
            break;
        case "com/welvera/knxng/services/coupler/REPLACED":
            replaceCouplerSerialNumber(event);
            break;
        default:
            logger.error("The topic of the received event is not known.");
        }

    }

    private void replaceCouplerSerialNumber(Event event) {
        SerialNumber oldSerialNumber = (SerialNumber) event.getProperty("oldSerialNumber");
        SerialNumber newSerialNumber = (SerialNumber) event.getProperty("newSerialNumber");

        // Both serial numbers must be present; otherwise nothing is rewritten and an error is
        // logged.
        if (oldSerialNumber != null && newSerialNumber != null) {

            // Requesting is paused while the queues and persistence are rewritten, and resumed
            // afterwards.
            consumerManager.pauseRequesting();

            replaceSerialNumberInQueuesRequests(oldSerialNumber.toString(), newSerialNumber.toString());
            replaceSerialNumberInPersistenceRequests(oldSerialNumber.toString(), newSerialNumber.toString());

            consumerManager.resumeRequesting();

        } else {
            logger.error("Impossible to replace coupler serialNumber {} by {} in requests", oldSerialNumber,
                    newSerialNumber);
        }

    }

    // Rebuilds the queues wholesale. The requests returned for a null filter are copied with
    // rewritten addresses, the queues are cleared, and each copy is queued again in the original
    // order.
    private void replaceSerialNumberInQueuesRequests(String oldSerialNumber, String newSerialNumber) {
        List<Request> newRequests = getNewRequests(queueManager.getRequestsFromQueues(null), oldSerialNumber,
                newSerialNumber);

        queueManager.clear();
        for (Request newRequest : newRequests) {
            try {
                // A request that fails to queue is logged and not retried, so it is missing from
                // the rebuilt queues.
                queueManager.queue(newRequest);
            } catch (RequestResponseException e) {
                logger.error("error while queueing request after coupler serial number replacement", e);
            }
        }

    }

    // Returns a list that runs parallel to the input. groupAddress is checked first: when it
    // contains the old serial, only groupAddress is rewritten and rfGroupAddress is left as is.
    // String.replace changes every occurrence, so with old A1 and new B2, A1/A1x becomes B2/B2x.
    // Unmatched requests pass through as the same instances.
    protected List<Request> getNewRequests(Collection<Request> requests, String oldSerialNumber,
            String newSerialNumber) {
        List<Request> newRequestsFromQueues = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.getProperty("groupAddress") != null
                    && ((String) request.getProperty("groupAddress"))
                            .contains(oldSerialNumber)) {
                String rfAddress = ((String) request.getProperty("groupAddress"))
                        .replace(oldSerialNumber, newSerialNumber);
                // A matched request is replaced by a copy built from the original, with the one
                // address property overridden.
                newRequestsFromQueues.add(new RequestBuilder(request).withProperty(
                        "groupAddress", rfAddress).build());
            } else if (request.getProperty("rfGroupAddress") != null
                    && ((String) request.getProperty("rfGroupAddress"))
                            .contains(oldSerialNumber)) {
                String rfAddress = ((String) request.getProperty("rfGroupAddress"))
                        .replace(oldSerialNumber, newSerialNumber);
                newRequestsFromQueues.add(new RequestBuilder(request).withProperty(
                        "rfGroupAddress", rfAddress).build());
            } else {
                newRequestsFromQueues.add(request);
            }
        }
        return newRequestsFromQueues;
    }

    private void replaceSerialNumberInPersistenceRequests(String oldSerialNumber, String newSerialNumber) {

        // Every persisted request is passed to update, including those whose addresses did not
        // change.
        List<Request> newRequests = getNewRequests(downloadItemDAO.getAllFromPersistence(), oldSerialNumber,
                newSerialNumber);
        downloadItemDAO.update(newRequests);
    }

    private boolean isPersistedRequest(Event event) {
        // Only a Boolean TRUE counts; a missing or non-Boolean persist property means the request
        // is not persisted.
        return Boolean.TRUE.equals(event.getProperty("persist"));
    }


    private void onChannelRemoved(Event event) {
        Map<String, Object> filter = new HashMap<String, Object>();
        // Removes the queued and persisted requests selected by the channel id under the
        // group_contains_channel filter key.
        filter.put("group_contains_channel", event.getProperty("channel.id"));
        removeRequests(filter);
    }

    private void onMasterResetEndedEvent() {
        logger.debug("Calling removeAllRequestFromDownloadItem");
        // Clears persistence and the queues and flags a reload first, then announces
        // QUEUES_CLEARED synchronously, so listeners hear of it only after clear has returned.
        clear();
        eventAdminService.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/QUEUES_CLEARED", (Map) null));

    }

    public synchronized void onProductRemoved(Long productId) {
        Map<String, Object> filter = new HashMap<String, Object>();
        // Uses the product-and-linked filter, unlike the blacklist path, which selects only the
        // product's own queued requests.
        filter.put("group_contains_product_and_linked", productId);
        removeRequests(filter);
    }

    private void onProductBlacklisted(Event event) {
        // mark the persisted download items in error
        if (isPersistedRequest(event)) {
            // Only events flagged persist mark download items in error. BLACKLISTED events from
            // unblockCaller carry no persist property, so they skip this step.
            downloadItemDAO.setDownloadItemsInError(event);
        }

        // Queued requests stay in their queues; they are only switched to WAIT.
        changeRequestStateInQueue(event);

    }

    /**
     * Sets the state of the queued requests matching the filter (e.g. WAIT for the requests of a
     * blacklisted product); they stay in the queues.
     */
    public synchronized void setRequestsStateByGroup(Map<String, Object> filter, MessageState state) {
        // Changes the state of the queued instances in place; nothing is removed or persisted.
        for (Request request : queueManager.getRequestsFromQueues(filter)) {
            request.setState(state);
        }
    }

    private void changeRequestStateInQueue(Event event) {
        // Read from productId, not product.id as in the other product events; productId is the key
        // that unblockCaller sets.
        Long idProduct = (Long) event.getProperty("productId");
        if (idProduct != null) {
            Map<String, Object> filter = new HashMap<String, Object>();
            // The group_contains_product_only key selects only the product's own requests.
            filter.put("group_contains_product_only", idProduct);

            List<Request> pendingRequestsToUpdate = queueManager.getRequestsFromQueues(filter);

            for (Request request : pendingRequestsToUpdate) {
                request.setState(MessageState.WAIT);
            }
        } else {
            logger.error("id of blacklisted product is not in event");
        }
    }

    private void onRequestDeleted(Event event) {
        Long idRequest = (Long) event.getProperty("id");
        // A missing id is logged and ignored rather than used for a removal.
        if (idRequest == null) {
            logger.error(NO_ID_IN_EVENT);
            return;
        }
        removeRequestById(idRequest);
    }

    // Changes the caller's ids list: the ids of the found requests are taken out, and each id left
    // over is removed from the queues and persistence. With ids [1, 2, 3] and found requests 1 and
    // 3, only request 2 is removed.
    public synchronized void removeRemainingRequests(List<Long> ids, List<Request> foundRequests) {
        for (Request request : foundRequests) {
            ids.remove(request.getId());
        }

        if (!ids.isEmpty()) {
            for (long idRequest : ids) {
                removeRequestById(idRequest);
            }
        }
    }

    private void removeRequestById(Long idRequest) {
        Map<String, Object> filter = new HashMap<String, Object>();
        // The id is wrapped in a one-element list because the id filter takes a list of ids.
        filter.put("id", Arrays.asList(idRequest));
        removeRequests(filter);
    }

    public synchronized void clear() {
        try {
            // Persistence and queues are emptied while requesting is paused. If any step throws,
            // resumeRequesting is skipped, but the finally block still flags a reload.
            consumerManager.pauseRequesting();
            downloadItemDAO.clear();
            queueManager.clear();
            consumerManager.resumeRequesting();
        } finally {
            isNeedReloadFromPersistence = true;
        }
    }

    public void loadFromPersistence() {
        if (isNeedReloadFromPersistence) {
            // The flag is reset before reading, so the load runs only once until the next clear,
            // even if queueing fails part way.
            isNeedReloadFromPersistence = false;
            
            Collection<Request> requests = downloadItemDAO.getAllFromPersistence();
            try {
                // All queueing happens inside one coupler session, which the finally block closes
                // even if queueing throws.
                couplerSessionManager.open(this);
                queueRequests(requests);
            } finally {
                couplerSessionManager.close();
            }
        }
    }

    private void queueRequests(Collection<Request> requests) {
        for (Request request : requests) {
            // Requests of blacklisted products are left out of the queues, and
            // isOnBlacklistedProduct marks them WAIT in memory; they are not removed from
            // persistence here.
            if (!isOnBlacklistedProduct(request)) {
                try {
                    // A failure is logged for that request alone, and the loop continues with the
                    // rest.
                    queueManager.queue(request);
                } catch (RequestResponseException e) {
                    logger.error("error while queueing request {}", request.getId(), e);
                }
            }
        }
    }

    // Setting this to true makes canBeConsumed reject every new request, after it has persisted
    // the valid persistent ones.
    public synchronized void setCancelState(boolean state) {
        this.cancelState = state;
    }

    // A null or empty collection does nothing. Requests for which isUnidirModification is true are
    // skipped silently, and the first addRequest that throws stops the remaining requests.
    public synchronized void addRequests(Collection<Request> requests) throws RequestResponseException {
        if (!CollectionUtils.isNullOrEmpty(requests)) {
            for (Request request : requests) {
                if (!isUnidirModification(request)) {
                    addRequest(request);
                }
            }
        }
    }

    // True only for ADD_GROUPADDRESS or REMOVE_GROUPADDRESS requests whose product, looked up from
    // the productId property, reports isRfUnidir. When getEnum yields null, the result is false.
    private boolean isUnidirModification(Request request) {
        boolean isUnidirChannel = false;

        final LinkRequestTypeEnum requestType = LinkRequestTypeEnum.getEnum(request.getType());
        if (requestType != null) {
            switch (requestType) {
            case ADD_GROUPADDRESS:
            case REMOVE_GROUPADDRESS:
                Long productId = (Long) request.getProperty("productId");
                Product product = productDAO.findById(productId);
                isUnidirChannel = product.isRfUnidir();
                break;
            default:
                logger.debug("no action for enum value");
            }
        }
        return isUnidirChannel;
    }

    /**
     * Process a collection of requests and return their results when
     * available
     * 
     * @return the events received for the requests
     * @throws RequestResponseException
     */
    @Override
    public Collection<Event> processRequestSynchronously(Collection<Request> requests)
            throws RequestResponseException {
        // One handler collects FINISHED and BLACKLISTED events for all the request ids. It is
        // registered before the requests are added, so responses fired during addRequests can be
        // collected.
        BlockingEventHandler blocker = new RequestsBlockingEventHandler(bc, getProperties(requests),
                "com/welvera/knxng/services/requestEvent/Request/FINISHED", "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED");
        addRequests(requests);
        waitForBarrier(REQUEST_TIMEOUT, blocker);
        // Returns whatever events the handler collected; a timeout or a stopped consumer raises an
        // exception instead.
        return blocker.getEvents();
    }

    // Here the id property holds a collection of every request id, rather than a single id as in
    // the single-request path.
    private Map<String, Object> getProperties(Collection<Request> requests) {
        Map<String, Object> properties = new HashMap<String, Object>();
        Collection<Long> requestIds = new ArrayList<Long>();
        for (Request request : requests) {
            requestIds.add(request.getId());
        }
        properties.put("id", requestIds);
        return properties;

    }

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin admin) {
        // The field is cleared only when the departing service is the bound one, so an unbind that
        // arrives after a newer bind does not null the replacement. The other unbind methods
        // follow the same pattern.
        if (this.eventAdminService == admin) {
            this.eventAdminService = null;
        }
    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao) {
        if (this.productDAO == dao) {
            this.productDAO = null;
        }
    }

    protected void bindConsumerManager(ConsumerManager consumerManager) {
        this.consumerManager = consumerManager;
    }

    protected void unbindConsumerManager(ConsumerManager manager) {
        if (this.consumerManager == manager) {
            this.consumerManager = null;
        }
    }

    protected void bindQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    protected void unbindQueueManager(QueueManager manager) {
        if (this.queueManager == manager) {
            this.queueManager = null;
        }
    }

    protected void bindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        this.downloadItemDAO = downloadItemDAO;
    }

    protected void unbindDownloadItemDAO(DownloadItemDAO dao) {
        if (this.downloadItemDAO == dao) {
            this.downloadItemDAO = null;
        }
    }

    protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
        this.couplerSessionManager = couplerSessionManager;
    }

    protected void unbindCouplerSessionManager(CouplerSessionManager manager) {
        if (this.couplerSessionManager == manager) {
            this.couplerSessionManager = null;
        }
    }
}
