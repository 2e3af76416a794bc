/*
 * Runs a pool of RequestConsumer workers over the queues that QueueManager hands out. Consumers
 * are started, stopped and reassigned according to the processing mode (DIRECT or BATCH), the
 * running state and media connect or disconnect events. Activation loads the mode from
 * persistence, builds the pool from the consumerCount property, subscribes to events and then
 * resumes. Requests are queued through QueueManager and offered to the first idle consumer. A
 * consumer posting CONSUMER_FINISHED_TOPIC is given the next queue that no running consumer holds.
 * A high-priority queue starts only when no consumer is running; a call that finds running
 * consumers stops them all instead.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.knxng.persistence.entity.RequestManagerConfiguration;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.RequestQueue;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.constants.QueueConstants;
import com.welvera.knxng.services.requestresponse.constants.RunningState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service(ConsumerManager.class)
@Properties({ @Property(label = ConsumerManagerImpl.PRODUCT_CONSUMERS_COUNT_LABEL, name = ConsumerManagerImpl.PRODUCT_CONSUMERS_COUNT_NAME, description = ConsumerManagerImpl.PRODUCT_CONSUMERS_COUNT_DESC, 
		intValue = ConsumerManagerImpl.DEFAULT_CONSUMER_COUNT) })
public class ConsumerManagerImpl extends AbstractAsyncEventHandler implements ConsumerManager {
	
	/**
	 * The logger for this class.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public static final String PRODUCT_CONSUMERS_COUNT_LABEL = "consumer(s) count";
	public static final String PRODUCT_CONSUMERS_COUNT_NAME = "consumerCount";
	public static final String PRODUCT_CONSUMERS_COUNT_DESC = "count of simultaneous requests consumers";
	// Caps the configured count, so a consumerCount of 15 yields 10 consumers. A negative count is
	// not clamped and produces an empty pool, because the build loop never runs.
	private static final int MAX_CONSUMER_COUNT = 10;
	
	public static final int DEFAULT_CONSUMER_COUNT = 4;

	@Reference
	private KnxMediaService knxMediaService;

  @Reference
  private EventAdmin eventAdminService;
	
	@Reference
	private PersistenceService configTreePersistenceService;
	
	@Reference
	private ConsumerBuilder consumerBuilder;
	
	@Reference
	private QueueManager queueManager;
	
	// Set by pauseRequesting and resumeRequesting. It is read by isDownloading, so ordinary queues
	// are admitted only while it is RUNNING.
	private RunningState runningState;
	
	private RequestProcessingMode requestProcessingMode;
	
	private ServiceRegistration registerEventHandling;
	
	// Null until setConsumerPoolSize first runs; getConsumerPoolSize reports 0 in that case.
	private Collection<RequestConsumer> consumerPool;
	
	// The mode is loaded first, so every resumeRequesting call, including the one inside
	// setConsumerPoolSize, applies the persisted mode. The pool is built before event
	// registration, so a connected or finished event never meets an unbuilt pool.
	@Activate
    protected void activate(BundleContext bc, Map<String, Object> configProperties) {
		  loadConfigurationFromPersistence();
		  initPoolFromProperties(configProperties);
		  registerEventHandling = registerEventHandling(bc);
		  resumeRequesting();
    }

    private void initPoolFromProperties(Map<String, Object> configProperties) {
		// The property value is cast to Integer. The pool is rebuilt only when its size changes,
		// so reapplying a count of 4 to a pool of 4 leaves the running consumers untouched.
		if (configProperties.get(PRODUCT_CONSUMERS_COUNT_NAME) != null) {
			int countProperty = (Integer) configProperties.get(PRODUCT_CONSUMERS_COUNT_NAME);
			int newConsumerCount = countProperty > MAX_CONSUMER_COUNT ? MAX_CONSUMER_COUNT : countProperty;
				if (consumerPool == null
						|| newConsumerCount != consumerPool.size()) {
					setConsumerPoolSize(newConsumerCount);
				}
		}
	}
	
	
	// An existing pool is paused first, which stops its running consumers, and only then cleared.
	// Each new consumer is built on the queue QueueManager picks, excluding the queues held by
	// running pool members at that moment. resumeRequesting then starts or stops the new pool
	// according to the mode.
	public void setConsumerPoolSize(int poolSize) {
		if (consumerPool == null) {
			consumerPool = new ArrayList<>();
		} else {
			pauseRequesting();
			consumerPool.clear();
		}
		
		for(int i = 0; i < poolSize ; i++) {
			RequestQueue nextQueue = queueManager.getNextQueue(getConsumedQueues());
			consumerPool.add(consumerBuilder.getRequestConsumer(nextQueue));
		}
		resumeRequesting();
	}

	public int getConsumerPoolSize() {
		return consumerPool == null ? 0 : consumerPool.size();
	}
	
	// Subscribes this instance to the three topics that doHandleEvent dispatches. The returned
	// registration is kept so that deactivate can unsubscribe.
	private ServiceRegistration registerEventHandling(BundleContext bc) {
	    Dictionary<Object, Object> dict = new Hashtable<>();
	    String[] topics = new String[]{"CONSUMER_FINISHED_TOPIC",
	    							  "com/welvera/knxng/services/media/connected",
	    							  "com/welvera/knxng/services/media/disconnected"
	    							 };
	    dict.put(EventConstants.EVENT_TOPIC, topics);
	    return bc.registerService(EventHandler.class.getName(), this, dict);
	}
	
	
    @Deactivate
    protected void deactivate() {
		// Pausing before unregistering stops the consumers and posts the pause event while the
		// handler is still registered.
		pauseRequesting();
    	if (registerEventHandling != null) {
    		registerEventHandling.unregister();
    	}
    }

	@Override
	public void pauseRequesting() {
		// The state is set before the consumers stop, so isDownloading already reports false while
		// they are being stopped.
		runningState = RunningState.PAUSED;
		stopConsumers();
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/requestResponse/runningState/pause",new HashMap<String, Object>()));
	}

	@Override
	public void resumeRequesting() {
		// Sets RUNNING and then applies the mode. DIRECT resumes consumers if the media service is
		// connected; BATCH stops them. The resume event is posted in both cases.
		runningState = RunningState.RUNNING;
		setConsumerMode();
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/requestResponse/runningState/resume",new HashMap<String, Object>()));
	}
	
	// Counts only consumers whose isRunning flag is set and that hold a non-null queue. A stopped
	// consumer's queue can therefore be handed out again.
	private Collection<RequestQueue> getConsumedQueues() {
		Collection<RequestQueue>  consumedQueues = new ArrayList<>();
		
		for (RequestConsumer consumer : consumerPool) {
			if (consumer.isRunning && consumer.getQueue() != null) {
				consumedQueues.add(consumer.getQueue());
			}
		}
		return consumedQueues;
	}
	
	// Returns the first idle consumer in pool order, or null when all are busy. consume(consumer,
	// queue) ignores a null consumer, so the request simply stays queued.
	private RequestConsumer getAvailableConsumer() {
		for (RequestConsumer consumer : consumerPool) {
			if (!consumer.isRunning) {
				return consumer;
			}
		}
		return null;
	}
	
	private void start() {
		// When the media service is disconnected, nothing resumes here; the later connected event
		// calls resumeRequesting again.
		if (knxMediaService.isConnected()) {
			for (RequestConsumer consumer : consumerPool) {
				consumer.resume();
			}
		}	
	}
	
	// Reports whether any consumer was running before this call. The high-priority check in
	// consume depends on that result.
	private boolean stopConsumers() {
		boolean consumersStopped = false;
		for (RequestConsumer consumer : consumerPool) {
			if (consumer.isRunning) {
				consumersStopped = true;
				consumer.stop();
			}
		}
		return consumersStopped;
	}
	
	// Used for BATCH mode. It stops the consumers and then lets QueueManager optimize the requests
	// left waiting.
	private void stop() {
		stopConsumers();
		queueManager.optimizeRequests();
	}
	
	@Override
	public RunningState getRunningState() {
		return runningState;
	}
	
	private void loadConfigurationFromPersistence() {
		// The default is set before the lookup, so a missing entity, a missing key or a
		// PersistenceException all leave the default mode in place. Errors are logged only at
		// debug level.
		requestProcessingMode = RequestManagerConfiguration.DEFAULT_PROCESS_MODE;
		try {
			Map<String, Map<String,Object>> conf = configTreePersistenceService.getEntity("PlatformConfiguration", "RequestManager");
			if (conf != null) {
				if (conf.containsKey("RequestManager")) {
					RequestManagerConfiguration rMCfg = new RequestManagerConfiguration();
					rMCfg.fromMap(conf.get("RequestManager"));
					requestProcessingMode = rMCfg.getProcessingMode();
				}
			}
		} catch (PersistenceException e) {
			logger.debug("RequestManager: An error occured while trying to load component configuration.",e);
		}
		logger.debug("RequestManager: After initialization from peristence processing mode is: {}",requestProcessingMode);
	}
	
	
	// The request is always queued first. A DIRECT override in BATCH mode gets a fresh consumer
	// from the builder, outside the pool, which is resumed immediately. Every other request is
	// offered to an idle pool consumer, subject to shouldBeConsumed. A DIRECT override in any
	// other mode is only queued.
	@Override
	public synchronized void consume(Request request) throws RequestResponseException {
		if (request != null) {
			RequestQueue queue = queueManager.queue(request);
			if (OverrideMode.DIRECT.equals(request.getOverrideMode())) {
				if (requestProcessingMode == RequestProcessingMode.DIRECT) {
					consume(getAvailableConsumer(), queue);
				} else if (requestProcessingMode == RequestProcessingMode.BATCH) {
					consumerBuilder.getRequestConsumer(queue).resume();
				}
			} else {
				consume(getAvailableConsumer(), queue);
			}
		}
	}

	@Override
	public synchronized void flush(Collection<Request> requests) throws RequestResponseException {
		// A null or empty collection does nothing. Each request is flushed into the queue
		// QueueManager returns, and that queue is offered to the first idle consumer.
		if (!CollectionUtils.isNullOrEmpty(requests)) {
			for (Request request : requests) {
				consume(getAvailableConsumer(), queueManager.flush(request));
			}
		}
	}

	public RequestProcessingMode getRequestProcessingMode(){
		return requestProcessingMode;
	}

	public void setRequestProcessingMode(RequestProcessingMode modeSetting)
			throws RequestResponseException {
		// Setting the current mode again does nothing. A real change is stored, then persisted (a
		// failure is only logged), then applied to the consumers.
		if (!modeSetting.equals(requestProcessingMode)) {
			requestProcessingMode = modeSetting;
			saveConfigurationToPersistence(new RequestManagerConfiguration(modeSetting));
			setConsumerMode();
		}
	}
	
	private void setConsumerMode() {
		logger.debug("switch processing mode");
		switch (requestProcessingMode) {
			case DIRECT:
				start();
				break;
			case BATCH:
				stop();
				break;
		}
	}
	
	private void saveConfigurationToPersistence(RequestManagerConfiguration requestManagerConfiguration) {
		try {
			configTreePersistenceService.addOrUpdateEntity(requestManagerConfiguration);
		} catch (PersistenceException e) {
			logger.debug("RequestManager: an error occured while trying to persist Request Manager Configuration.",e);
		}
	}
	
	
    @Override
    protected void doHandleEvent(Event event) {
        // The finished event carries the consumer that finished under its "CONSUMER" property. Any
        // other topic is logged as an error and ignored.
        switch (event.getTopic()) {
	        case "com/welvera/knxng/services/media/connected":
	        	resumeRequesting();
	            break;
	        case "com/welvera/knxng/services/media/disconnected":
	        	pauseRequesting();
	            break;
	        case "CONSUMER_FINISHED_TOPIC":
	            consumeNextQueue((RequestConsumer)event.getProperty("CONSUMER"));
	            break;
	        default:
	            logger.error("no action for event topic {}", event.getTopic());
	            break;
       }
    }

	// The finished consumer is given the next queue not held by a running consumer. If it leaves
	// the high-priority queue for a queue that is not high priority, the other consumers are
	// restarted. Starting the high-priority queue may have stopped those consumers (see consume).
	private synchronized void consumeNextQueue(RequestConsumer consumer) {
		RequestQueue previousQueue = consumer.getQueue();
		RequestQueue nextQueue = queueManager.getNextQueue(getConsumedQueues());
		consume(consumer,nextQueue);
		if(isHighPriority(previousQueue) && !isHighPriority(nextQueue)) {
			restartOtherConsumers(consumer, nextQueue);
		 }
	}

	// Exclusions build up across the loop. With pool A, B and C, where A finished and was given
	// q1, B gets q2, the next queue excluding [q1], and C gets q3, the next queue excluding [q1,
	// q2].
	private void restartOtherConsumers(RequestConsumer consumer, RequestQueue nextQueue) {
		Collection<RequestQueue> consumedQueues = new ArrayList<>();
		for (RequestConsumer theOtherConsumer : consumerPool) {
			if (!theOtherConsumer.equals(consumer)) {
				consumedQueues.add(nextQueue);
				nextQueue = queueManager.getNextQueue(consumedQueues);
				consume(theOtherConsumer,nextQueue);
				}
		}		
	}
	
	
	private boolean isHighPriority(RequestQueue queue) {
		return (queue != null && QueueConstants.HIGH_PRIORITY_QUEUE_ID.equals(queue.getId()));
	}
	
	private void consume(RequestConsumer consumer, RequestQueue queue) {
		if (consumer != null 
				&& shouldBeConsumed(queue) 
				&& (isHighPriority(queue) && !stopConsumers() || !isHighPriority(queue))) {
			consumer.start(queue);
		}
	}
	
	// A null queue, or one already held by a running consumer, is refused. Workflow and
	// high-priority queues are accepted in any mode. Flush queues, and any queue while
	// isDownloading is true, are accepted unless a high-priority queue is running. Everything
	// else, such as an ordinary queue in BATCH mode, is refused.
	protected boolean shouldBeConsumed(RequestQueue queue) {
		if(queue != null) {
			if (isAlreadyConsumed(queue)) {
				return false;
			}
			if(queue.isAWorkflowQueue() || queue.isHighPriorityQueue()) {
				return true;
			}
			if(queue.isFlush() || isDownloading()) {
				return !isHighPriorityRunning();
			}
		}
		return false;
	}
	
	private boolean isAlreadyConsumed(RequestQueue queue) {
		for (RequestQueue consumedQueue : getConsumedQueues()) {
			if (queue.equals(consumedQueue)) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean isDownloading() {
		// True only when the media service is connected, the mode is DIRECT and the state is
		// RUNNING.
		return (knxMediaService.isConnected() && RequestProcessingMode.DIRECT.equals(requestProcessingMode) &&
				RunningState.RUNNING.equals(runningState));
	}

	// The offer waits up to timeOut seconds, or does not wait when timeOut is null. A consumer is
	// then tried whether or not the offer succeeded, and the offer result is returned. The offer
	// sits outside the lock, so a waiting offer does not block the synchronized entry points.
	public boolean consumeWorkflow(Request request, Integer timeOut) {
		boolean offered = false;
		RequestQueue workflowQueue = queueManager.getWorkflowQueue();
		if(timeOut != null) {
			offered = workflowQueue.offer(request,timeOut.intValue(), TimeUnit.SECONDS);
		} else {
			offered = workflowQueue.offer(request);
		}
		synchronized (this) {
			consume(getAvailableConsumer(),workflowQueue);
		}
		return offered;
	}

	// True when any running consumer holds the queue whose id is HIGH_PRIORITY_QUEUE_ID.
	protected boolean isHighPriorityRunning() {
        for (RequestQueue pq : getConsumedQueues()) {
        	if (QueueConstants.HIGH_PRIORITY_QUEUE_ID.equals(pq.getId())) {
        		return true;
        	}
        }
		return false;
	}

	public boolean consumeWorkflow(Request request) {
		return consumeWorkflow(request,null);
	}

	public boolean isBusy() {
		// Busy means at least one running consumer holds a queue. An idle consumer keeping a stale
		// queue does not count.
		return !getConsumedQueues().isEmpty();
	}

	//start of required services bind/unbind block
	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	// Cleared only when the departing service is the one held, so the unbind of an old instance
	// cannot null out its replacement.
	protected void unbindKnxMediaService(KnxMediaService service) {
		if (this.knxMediaService == service) {
			this.knxMediaService = null;
		}
	}

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	protected void bindConfigTreePersistenceService(
			PersistenceService configTreePersistenceService) {
		this.configTreePersistenceService = configTreePersistenceService;
	}

	protected void unbindConfigTreePersistenceService(
			PersistenceService service) {
		if (this.configTreePersistenceService == service) {
			this.configTreePersistenceService = null;
		}
	}

	protected void bindConsumerBuilder(ConsumerBuilder consumerBuilder) {
		this.consumerBuilder = consumerBuilder;
	}

	protected void unbindConsumerBuilder(ConsumerBuilder builder) {
		if (this.consumerBuilder == builder) {
			this.consumerBuilder = null;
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
	//end of required services bind/unbind block
	

}
