/*
 * Drains a RequestQueue on a thread taken from the ThreadPoolManager, sending each request and its
 * inner requests to the RequestProvider registered for its type. run loops on getRequestFromQueue,
 * which blocks up to two seconds and poisons the consumer when nothing arrives; processRequest
 * wraps each request in STARTED and END events, marks its product as downloading, dispatches it
 * and passes the response to processResponse. Failed responses are requeued on media errors,
 * retried in a loop or by timer callbacks, or blacklisted, after which the queue is cleared and
 * the consumer stopped. The consumer thread and callers of start and stop share isPoisoned,
 * isRunning and the consumerSynch lock. When run ends it posts a CONSUMER_FINISHED_TOPIC event
 * carrying this consumer and its queue.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.knxng.services.requestresponse.RequestQueue;
import com.welvera.knxng.services.requestresponse.constants.MessageConstants;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.PoisonRequest;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.event.RequestFinishedEvent;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.utils.RequestDelayedWrapper;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable so the thread pool can run the consume loop, and TimerListener so delayed retries come
 * back through timer(int).
 */
public class RequestConsumer implements Runnable, TimerListener {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * number of seconds to wait before stop consuming
     */
    protected static final long REQUEST_WAITING_BEFORE_DYING_S = 2;

    /**
     * Upper bound on both waits for the consumer thread to end; each wait rechecks once a second,
     * so it gives up after about ten checks.
     */
    private static final int MAX_WAIT_TIME_FOR_THREAD_TO_DIE_S = 10;
    /**
     * run ends its loop on any PoisonRequest it dequeues, without processing it.
     */
    public static final PoisonRequest POISON_REQUEST = new PoisonRequest();
    /**
     * Volatile because start(RequestQueue) can replace the queue from another thread while the
     * consumer thread reads it.
     */
    protected volatile RequestQueue requestQueue;
    private RequestProviderTracker providerTracker;
    protected EventAdmin eventAdmin;
    private ThreadPoolManager threadPoolManager;

    private RequestsConfiguration messageConfiguration;
    private ErrorRequestHandler requestHandlerService;

    private DownloadItemDAO downloadItemDAO;
    private Timer timer;

    /**
     * Copy-on-write so timer callbacks can iterate while retryRequest adds wrappers and timer or
     * removeTimers remove them, without a ConcurrentModificationException.
     */
    private List<RequestDelayedWrapper> delayedRequests = new CopyOnWriteArrayList<RequestDelayedWrapper>();
    /**
     * Set when the loop should end: by a PoisonRequest, an empty poll or stop; cleared only by
     * start.
     */
    protected volatile boolean isPoisoned;
    /**
     * True from start until the finally block of run, so start won't launch a second thread for
     * the same consumer.
     */
    protected volatile boolean isRunning;
    private String name;
    /**
     * Recorded so that stop, when reached from the consumer thread through blacklistAndStop,
     * doesn't wait for its own thread to end.
     */
    private volatile Thread consumerThread;
    /**
     * Lock guarding the end of run and both waits on it.
     */
    private final Object consumerSynch = new Object();

    public RequestConsumer(RequestQueue blockingQueue, RequestProviderTracker providerTracker,
                           EventAdmin eventAdmin, RequestsConfiguration messageConfiguration, Timer timerService,
                           ThreadPoolManager threadPoolManager, ErrorRequestHandler requestHandlerService,
                           DownloadItemDAO downloadItemDAO) {
        this.requestQueue = blockingQueue;
        this.providerTracker = providerTracker;
        this.eventAdmin = eventAdmin;
        this.messageConfiguration = messageConfiguration;
        this.timer = timerService;
        this.threadPoolManager = threadPoolManager;
        this.requestHandlerService = requestHandlerService;
        this.downloadItemDAO = downloadItemDAO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Must be set before any request is processed, since stop compares against it.
        consumerThread = Thread.currentThread();
        try {
            // getRequestFromQueue sets isPoisoned whenever it returns null, so an empty queue ends
            // the loop after one more pass through processRequest with null.
            while (!isPoisoned) {
                Request request = getRequestFromQueue();

                if (request instanceof PoisonRequest) {
                    isPoisoned = true;
                    continue;
                }
                processRequest(request);
            }
        } finally {
            // Runs under the lock even if processRequest throws an unchecked exception, so waiters
            // never miss the change of isRunning.
            synchronized (consumerSynch) {
                isRunning = false;
                logger.debug("consumer stopped: {} ", name);
                sendFinishedEvent();
            }
        }
    }

    /**
     * start a consumer with a thread name.
     * 
     * @param consumerName
     *            - thread name.
     */
    protected synchronized void start(String consumerName) {
        // Waits first so that a thread that is poisoned but still finishing doesn't keep isRunning
        // true; if that wait times out with isRunning still true, this start does nothing.
        waitForPoisonedThreadToDie();
        if (!isRunning) {
            logger.debug("consumer started: {}", consumerName);
            isRunning = true;
            // Reset before the thread is launched, or the new loop would end at once.
            isPoisoned = false;
            name = consumerName;
            this.threadPoolManager.execute(this, consumerName);
        }
    }

    protected void waitForPoisonedThreadToDie() {
        synchronized (consumerSynch) {
            DateTime timeout = DateTime.now().plusSeconds(MAX_WAIT_TIME_FOR_THREAD_TO_DIE_S);
            // Returns when the old thread clears isRunning, when the consumer isn't poisoned, or
            // after ten seconds.
            while (isPoisoned && isRunning && DateTime.now().isBefore(timeout)) {
                try {
                    consumerSynch.wait(1000);
                } catch (InterruptedException e) {
                    logger.debug("interrupted while waiting consumer to stop");
                }
            }
        }
    }

    protected void processRequest(Request request) {
        if (request != null) {
            try {
                // STARTED is posted before the state check and END in finally, so every non-null
                // request gets both events, even one in WAIT state or one whose processing throws.
                eventAdmin.postEvent(getEvent(request, null, "com/welvera/knxng/services/requestEvent/Request/STARTED"));
                // A WAIT request is only logged: it isn't dispatched, and nothing removes it from
                // persistence.
                if (request.getState() != MessageState.WAIT) {
                    logger.debug("processing request {}", request.toString());
                    logger.debug("consume request of id {} type {} and group {}", new Object[] { request.getId(),
                            request.getType(), request.getGroup() });
                    changeProductToDownloading(request);
                    Response response = sendRequestToProvider(request);
                    processResponse(request, response);
                } else {
                    logger.error("request {} is not consumed as it is in WAIT status, ", request.getId());
                }

            } finally {
                eventAdmin.postEvent(getEvent(request, null, "com/welvera/knxng/services/requestEvent/Request/END"));
            }
        } else {
            // A null request comes from an empty poll, which poisons the consumer first, so the
            // debug branch is the usual end-of-queue path.
            if (!isPoisoned) {
                logger.error("null request in a non poisoned consumer");
            } else {
                logger.debug("consumer {} is poisoned, it will stop", name);
            }
        }
    }

    private void processResponse(Request request, Response response) {
        // A null response or any state other than ERROR counts as success. Example: an ERROR
        // response with errorSource ERROR_MEDIA on a request not in DIRECT override mode is put
        // back in the queue and a disconnect event is posted, with no retry or blacklisting.
        if (response != null && MessageState.ERROR.equals(response.getState())) {
            if (!OverrideMode.DIRECT.equals(request.getOverrideMode())
                    && "ERROR_MEDIA".equals(response.getProperties().get("errorSource"))) {
                this.requestQueue.offer(request);
                eventAdmin.postEvent(getEvent(request, null,
                        "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent"));
            } else {
                treatFailedRequest(request, response);
            }
        } else {
            eventAdmin.postEvent(new RequestFinishedEvent(request, response));
            removeFromPersistence(request);
        }
    }

    /**
     * Only requests carrying a product id change a product's state, and they do so before
     * dispatch, so the state is DOWNLOADING even if the provider then fails.
     */
    private void changeProductToDownloading(Request request) {
        Long productId = request.getProductId();
        if (productId != null) {
            logger.debug("request {} change product state {} to downloading", request.getId(), productId);
            downloadItemDAO.updateProductState(productId, ProductState.DOWNLOADING);
        }

    }

    /**
     * Remove request from persistence in case of treatment finished
     * 
     * @param request
     */
    private void removeFromPersistence(Request request) {
        // Failures are logged, not thrown, so the finished event that was already posted stands.
        try {
            messageConfiguration.remove(request);
        } catch (ConfigurationException e) {
            logger.error("Impossible to remove request from configuration", e);
        }

    }

    private void treatFailedRequest(Request failedRequest, Response response) {
        // Without an error mode a failed request gets no finished event and stays in persistence.
        if (failedRequest.getErrorMode() == null) {
            return;
        }

        // Error modes other than RETRY and IGNORE leave the failed request as it is.
        switch (failedRequest.getErrorMode()) {
        case RETRY:
            retryRequest(failedRequest, response);
            break;
        case IGNORE:
            blacklistAndStop(failedRequest);
            break;
        default:
            break;
        }
    }

    private void retryRequest(Request failedRequest, Response firstResponse) {
        // The provider path adds retry_request_delay when a product is in a bad state; such
        // requests are retried later by timer callbacks instead of at once. A wrapper equal to one
        // already pending isn't scheduled twice.
        if (firstResponse.getProperties().containsKey("retry_request_delay")) {
            RequestDelayedWrapper requestDelayed = new RequestDelayedWrapper(failedRequest, firstResponse);
            if (!delayedRequests.contains(requestDelayed)) {
                delayedRequests.add(requestDelayed);
                timer.addNotifyListener(this, 1, 3, (Long) (firstResponse
                        .getProperties().get("retry_request_delay")), requestDelayed.getId());
            }
        } else {
            Response response = firstResponse;
            // With getRetry() of 3 this sends attempts 1, 2 and 3, stopping at the first DONE or
            // when the consumer stops running; unlike processResponse, only DONE counts as success
            // here. A retry count of 0 skips the loop and goes straight to blacklisting.
            for (int i = 1; i <= failedRequest.getRetry() && isRunning; i++) {
                logger.info("Retry request {} - attempt {}", new String[] { failedRequest.getId().toString(),
                        i + "" });
                eventAdmin.postEvent(getEvent(failedRequest, null,
                        "com/welvera/knxng/services/requestEvent/Request/STARTED"));
                response = sendRequestToProvider(failedRequest);
                if (response != null && MessageState.DONE.equals(response.getState())) {
                    logger.debug("Retry successfull");
                    eventAdmin.postEvent(new RequestFinishedEvent(failedRequest, response));
                    removeFromPersistence(failedRequest);
                    return;
                }
            }
            logger.debug("Retry fail");
            blacklistAndStop(failedRequest);
        }
    }

    private void blacklistAndStop(Request failedRequest) {
        // The queue is cleared and the consumer stopped only when the error handler reports that
        // it blacklisted the product.
        if (requestHandlerService.blacklistProduct(getEvent(failedRequest, null,
                "com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE"))) {
            requestQueue.clear();
            stop();
        }
    }

    private Response sendRequestToProvider(Request request) {
        // Default response, used for the error state when no provider is found or the provider
        // throws.
        Response response = new Response(request);
        response = processRequestByProvider(request, response);

        // Inner requests run only after the outer one succeeds, sorted in place by
        // QueueRequestComparator. The first inner ERROR marks the outer response ERROR and skips
        // the rest: with three inner requests and the second failing, two inner responses are
        // stored.
        if (!MessageState.ERROR.equals(response.getState())) {
            List<Request> innerRequests = request.getInnerRequests();
            Collections.sort(innerRequests, new QueueRequestComparator());
            List<Response> innerResponses = new ArrayList<Response>();
            for (Request innerRequest : innerRequests) {
                Response innerResponse = new Response(innerRequest);
                innerResponse = processRequestByProvider(innerRequest, innerResponse);
                innerResponses.add(innerResponse);
                if (MessageState.ERROR.equals(innerResponse.getState())) {
                    response.setState(MessageState.ERROR);
                    break;
                }
            }
            response.setInnerResponses(innerResponses);
        }
        // Persisted after the inner requests, so the stored response holds its final state and
        // inner responses; a storage failure is only logged.
        if (response.isPersist()) {
            try {
                messageConfiguration.add(response);
            } catch (ConfigurationException e) {
                logger.error("Could not persist the response received {}", response, e);
            }
        }
        return response;
    }

    private Response processRequestByProvider(Request request, Response response) {
        try {
            // The provider is looked up by request type on every call. On any exception the error
            // state goes on the response passed in, since the provider's result was never
            // assigned.
            RequestProvider provider = providerTracker.getRequestProvider(request.getType());
            if (provider != null) {
                response = provider.processRequest(request);
            } else {
                response.setState(MessageState.ERROR);
                logger.error("No Provider found to process Request {}", request.getType());
            }
        } catch (RequestResponseException e) {
            response.setState(MessageState.ERROR);
            logger.error("The request processing was unsuccessful ", e);
            // This code is what steers retryRequest onto the delayed, timer-driven path.
            if (ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR.equals(e.getExceptionCode())) {
                response.getProperties().put("retry_request_delay",
                        MessageConstants.RETRY_REQUEST_DELAY_VALUE);
            }
        } catch (Exception e) {
            response.setState(MessageState.ERROR);
            logger.error("The request processing was unsuccessful ", e);
        }
        return response;
    }

    /**
     * Builds the property map for request events; every call in this class passes a null response,
     * so responseProperties is never added here.
     */
    private Event getEvent(Request request, Response response, String eventTopic) {

        logger.debug("{} for Request : {}", eventTopic, request.toString());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", request.getId());
        if (response != null) {
            params.put("responseProperties", response.getProperties());
        }
        if (request.getErrorMode() != null) {
            params.put("requestErrorMode", request.getErrorMode().toString());
        }
        // copy of IgnoreMode request property into request event
        if (request.getProperties().get("IgnoreMode") != null) {
            params.put("IgnoreMode",
                    request.getProperties().get("IgnoreMode"));
        }
        params.put("skipItemCreation", request.isSkipDownloadableItem());
        params.put("persist", request.isPersist());
        params.put("group", request.getGroup());
        params.put("request_type", request.getType());
        params.put("monitored", request.isMonitored());
        return new Event(eventTopic, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void timer(int timerId) {
        // Handles only the wrapper whose id matches the timer. A DONE response cancels its timer
        // and finishes the request; any other outcome uses up one attempt, so a wrapper with 2
        // attempts left is blacklisted after two more failed callbacks.
        for (RequestDelayedWrapper r : delayedRequests) {
            if (r.getId() == timerId) {
                Response response = r.getResponse();
                logger.info("TIMER : Retry request {} - attempt {}", new String[] { r.getRequest().getId()
                        .toString(), r.getAttempts() + "" });
                response = sendRequestToProvider(r.getRequest());
                if (response != null && response.getState().equals(MessageState.DONE)) {
                    delayedRequests.remove(r);
                    timer.removeListener(this, r.getId());
                    eventAdmin.postEvent(new RequestFinishedEvent(r.getRequest(), response));
                    removeFromPersistence(r.getRequest());
                    return;
                } else {
                    int attempts = r.getAttempts();
                    r.setAttempts(attempts - 1);
                    if (r.getAttempts() <= 0) {
                        delayedRequests.remove(r);
                        timer.removeListener(this, r.getId());
                        blacklistAndStop(r.getRequest());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Cancels every pending delayed retry, so no timer callback resends a request after stop.
     */
    protected void removeTimers() {
        if (delayedRequests != null) {
            for (RequestDelayedWrapper r : delayedRequests) {
                timer.removeListener(this, r.getId());
            }
            delayedRequests.clear();
        }
    }

    /**
     * Blocks for at most two seconds; a missing queue, a timeout or an interrupt all yield null
     * and poison the consumer.
     */
    protected Request getRequestFromQueue() {
        Request request = null;
        try {
            // blocking on the queue for X seconds = REQUEST_WAITING_BEFORE_DYING_S
            request = requestQueue == null ? null : requestQueue.poll(REQUEST_WAITING_BEFORE_DYING_S,
                    TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("interrupted while waiting for request", e);
        }
        if (request == null) {
            // no request in the queue after the waiting time -> poison
            isPoisoned = true;
        }
        return request;
    }

    /**
     * Lets listeners learn which consumer and queue became idle; posted when run ends and when
     * resume finds nothing to consume.
     */
    private void sendFinishedEvent() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("CONSUMER", this);
        properties.put("queue", this.requestQueue);
        eventAdmin.postEvent(new Event("CONSUMER_FINISHED_TOPIC", properties));

    }

    /**
     * When CollectionUtils reports the queue null or empty, the current queue is kept and no event
     * is posted.
     */
    public void start(RequestQueue queue) {
        if (!CollectionUtils.isNullOrEmpty(queue)) {
            this.requestQueue = queue;
            resume();
        }

    }

    /**
     * The instanceof test also rejects a null queue; an empty or missing queue posts the finished
     * event at once, so listeners aren't left waiting. The queue id names the thread.
     */
    public void resume() {
        // start a new thread to consume (can be new task or workflow)
        if (requestQueue instanceof RequestQueue && !requestQueue.isEmpty()) {
            start(requestQueue.getId());
        } else {
            sendFinishedEvent();
        }

    }

    public RequestQueue getQueue() {
        return requestQueue;
    }

    /**
     * Workflow and high-priority queues are not poisoned here and keep consuming; stop still waits
     * up to ten seconds for the thread (unless called on it) and then cancels pending timers.
     */
    public void stop() {
        if (!isPoisoned && !requestQueue.isAWorkflowQueue() && !requestQueue.isHighPriorityQueue()) {
            // the consumer kill itself,
            // it won't kill a workflow or a high priority task
            this.isPoisoned = true;
        }
        waitWorkflowIsFinished();
        removeTimers();
    }

    /**
     * Returns when the thread has stopped or after 10 seconds, whichever comes first, and at once
     * when called on the consumer thread itself. Interrupts are logged and the wait goes on.
     */
    private void waitWorkflowIsFinished() {
        synchronized (consumerSynch) {
            DateTime timeout = DateTime.now().plusSeconds(MAX_WAIT_TIME_FOR_THREAD_TO_DIE_S);
            while (isRunning && Thread.currentThread() != consumerThread && DateTime.now().isBefore(timeout)) {
                try {
                    consumerSynch.wait(1000);
                } catch (InterruptedException e) {
                    logger.debug("interrupted while waiting consumer to stop");
                }
            }
        }

    }
}
