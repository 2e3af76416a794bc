/*
 * Coordinates the KNX download queue. It flushes the stored requests of a product to the bus,
 * cancels pending work by clearing requests and running every registered EntityRestorer, switches
 * between direct and batch request processing, and reports state through EventAdmin events. The
 * downloader state, flush date and item counts live in the DownloadItemDAO, and request handling
 * is delegated to RequestManager and ConsumerManager. Restorers arrive dynamically through
 * bind/unbind into a set, while the other services are single references. Only setDownloadMode is
 * synchronized.
 */
package com.welvera.easy.services.downloadmanager.impl;

import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.coupler.CouplerDiscoverer;
import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.easy.services.product.CompareInstallationManager;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.QueueManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.DownloadItemState;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.DownloaderState;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.osgi.fw.services.caching.CachingManager;
import com.welvera.osgi.fw.services.caching.EntityRestorer;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.utils.services.RequestProcessingMode;
import com.welvera.utils.session.impl.CouplerSessionManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(value = DownloadManager.class)
public class DownloadManagerImpl implements DownloadManager {
	
    
/** The logger. */
private Logger logger = LoggerFactory.getLogger(DownloadManagerImpl.class);
    
    /** The request manager. */
    @Reference
    private RequestManager requestManager;
    
    /** The consumer manager. */
    @Reference
    private ConsumerManager consumerManager;
    
    /** The queue manager. */
    @Reference
    private QueueManager queueManager;
    
    /** The caching manager. */
    @Reference
    private CachingManager cachingManager;
    
    
    /** The product dao. */
    @Reference
    private ProductDAO productDAO;
    
    
    /** The event admin. */
    @Reference
    private EventAdmin eventAdmin;
    
    
    /** The knx media service. */
    @Reference
    private KnxMediaService knxMediaService;
    
    /** The compare installation manager. */
    @Reference
    private CompareInstallationManager compareInstallationManager;
    
    
    /**
     * Dynamic multiple reference: the runtime calls bind and unbind for each EntityRestorer
     * service as it appears or leaves, and does not inject the set itself.
     */
    @Reference(cardinality=ReferenceCardinality.MANDATORY_MULTIPLE,
	    		bind="bind", unbind="unbind",
	    		referenceInterface=EntityRestorer.class,
	    		policy=ReferencePolicy.DYNAMIC)
    private Set<EntityRestorer> entityRestorers;
    
    /** The Couplers discoverer. */
    @Reference
    private CouplerDiscoverer couplerDiscoverer;
    
    
    /** The DAO used to access dowload item data **/
    @Reference
    private DownloadItemDAO downloadItemDAO;
    
    /**
     * The coupler session manager, we need to open a session to be able to call the couplerDiscoverer.
     */
    @Reference
    private CouplerSessionManager couplerSessionManager;
    
    @Activate
    protected void activate()  {
    	// The cast to Map selects the Event(String, Map) constructor, because a bare null would
    	// match both the Map and the Dictionary overloads. The event therefore carries no
    	// properties.
    	this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/UPDATED", (Map)null));
    }
    
	/**
	 * Bind.
	 *
	 * @param entityRestorer the entity restorer
	 */
	protected void bind(final EntityRestorer entityRestorer) {
		// The field has no initializer, so the first bind creates the set.
		if(entityRestorers == null) {
			entityRestorers = new HashSet<EntityRestorer>();
		}
		entityRestorers.add(entityRestorer);
	}
	
	
	/**
	 * Unbind.
	 *
	 * @param entityRestorer the entity restorer
	 */
	protected void unbind(final EntityRestorer entityRestorer) {
		entityRestorers.remove(entityRestorer);
	}
    
	
    /* (non-Javadoc)
     * @see com.welvera.easy.services.downloadmanager.DownloadManager#cancel()
     */
    @Override
    public void cancel() throws RequestResponseException {
	logger.debug("Cancelling items on the DownloadManager");
	// The cancel flag stays set while requests are cleared and restorers run. It is always reset,
	// but a DOWNLOAD_CANCELED event is sent only if no restorer throws.
	requestManager.setCancelState(true);
	try {
	requestManager.clear();
	// Restorers run in HashSet iteration order, which is not defined, so the order in which entity
	// types are restored can vary between calls.
	for(final EntityRestorer entityRestorer : entityRestorers) {
	    entityRestorer.restore();
	}
	} finally {
	requestManager.setCancelState(false);
	}
	sendDownloaderEvent("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_CANCELED");
    }

    /**
     * Send downloader event.
     *
     * @param topic the event topic
     */
    private void sendDownloaderEvent(final String topic) {
	final Map<String, Object> map = new HashMap<String, Object>();
	// The state is sent as its int value, not the enum, so listeners need not know the enum type.
	map.put("state", downloadItemDAO.getDownloadState().getIntValue());
	// The flush date is read twice, and the "lastflushdate" key is left out entirely when no flush
	// has happened yet.
	if(downloadItemDAO.getLastFlushDate() != null) {
	    map.put("lastflushdate", downloadItemDAO.getLastFlushDate().toString());
	}
	map.put("nbitemsflushed", getNbItemsProducts(DownloadItemState.DONE));
	// Pending counts both idle and downloading items. For example, 3 IDLE plus 2 DOWNLOADING gives
	// nbitemspending 5. Each count is a separate DAO query through getNbItemsProducts.
	map.put("nbitemspending", getNbItemsProducts(DownloadItemState.IDLE) + getNbItemsProducts(DownloadItemState.DOWNLOADING));
	map.put("nbitemserror", getNbItemsProducts(DownloadItemState.ERROR));
	
	
	final Event event = new Event(topic, map);
        eventAdmin.postEvent(event);
    }

    /* (non-Javadoc)
     * @see com.welvera.easy.services.downloadmanager.DownloadManager#download(java.lang.Long)
     */
    @Override
    public void download(final Long productId) throws RequestResponseException {
	// The check comes before any state change, so a disconnected bus leaves the flush date and
	// downloader state untouched and fails with code NO_KNX.
	if(!knxMediaService.isConnected()) {
	    throw new RequestResponseException("Forbidden to flush requests while KNX bus is disconnected.", RequestResponseExceptionCode.NO_KNX);
	}
	// The flush date and DOWNLOADING state are set before the request ids are looked up. The
	// finally block below always puts the state back to IDLE.
	downloadItemDAO.updateFlushDate();
	downloadItemDAO.setDownloadState(DownloaderState.DOWNLOADING);
	logger.debug("Downloading items on the DownloadManager");
	final Map<String, Object> filterRM = new HashMap<>();
	List<Long> itemRequestIds = downloadItemDAO.getProductRequestIds(productId);
	try {
	    if(!CollectionUtils.isNullOrEmpty(itemRequestIds)) {
		filterRM.put("id", itemRequestIds);
		// The filter selects requests by the product's request ids. removeRemainingRequests then
		// gets both the full id list and the requests actually found in the queue.
		List<Request> foundRequestsInQueue = requestManager.flushRequest(filterRM);
		logger.debug("Items flushed with the filter {}", filterRM);
		requestManager.removeRemainingRequests(itemRequestIds, foundRequestsInQueue);
	    } else {
		// there are no download items for this product, so we put it back to status OK
		 downloadItemDAO.updateProductState(productId, ProductState.OK);
	    }
	} catch (RequestResponseException e) {
	    // The exception is rethrown after logging, so the finally block still resets the state and
	    // posts UPDATED before it reaches the caller.
	    logger.error("Could not flush the requests with the filter {}", filterRM, e);
	    throw e;
	} finally {
	    downloadItemDAO.setDownloadState(DownloaderState.IDLE);
	    final Map<String, Object> params = new HashMap<>();
	    // The UPDATED event posted here carries only the current processing mode as an int. It is
	    // posted whether the flush succeeded, failed, or found no items.
	    params.put("mode", consumerManager.getRequestProcessingMode().getIntValue());
	    this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/UPDATED", params));
	}
    }

	@Override
	public Collection<DownloadableItem> getDownloadableItemsExternal(Map<String, Object> filter) {
		return downloadItemDAO.getDownloadableItems(filter);
	}

    @Override
    public DownloaderState getDownloadState() {
	return downloadItemDAO.getDownloadState();
    }

    @Override
    public RequestProcessingMode getDownloadMode() {
		return consumerManager.getRequestProcessingMode();
    }

    @Override
    public synchronized void setDownloadMode(final RequestProcessingMode newMode) throws RequestResponseException {
        // The old mode is read before the new one is set, so each branch below is chosen by the
        // transition. BATCH to DIRECT cleans the cache and starts periodic discovery, and DIRECT
        // to BATCH stops discovery. Setting the same mode again takes neither branch, but the
        // comparison and the event still run.
        final RequestProcessingMode currentMode = consumerManager.getRequestProcessingMode();
		consumerManager.setRequestProcessingMode(newMode);
	
		if(RequestProcessingMode.DIRECT.equals(newMode) && RequestProcessingMode.BATCH.equals(currentMode)) {
		    cachingManager.clean();
		    try {
				// The session is opened with this manager as argument and closed in finally, so it
				// is released even if open or startPeriodicDiscovery throws.
				couplerSessionManager.open(this);
				couplerDiscoverer.startPeriodicDiscovery();
			} finally {
				couplerSessionManager.close();
			}
		} else if(RequestProcessingMode.BATCH.equals(newMode) && RequestProcessingMode.DIRECT.equals(currentMode)) {
		    // Stopping discovery is done without opening a coupler session, unlike starting it.
		    couplerDiscoverer.stopDiscovery();
		}
		// The installation comparison runs after every mode change, including a change to the same
		// mode.
		compareInstallationManager.compareInstallationOnBusAndInConfig();
		final Map<String, Object> params = new HashMap<>();
		// The event sends the mode both as its int value and as its enum name.
		params.put("mode", newMode.getIntValue());
		params.put("request.processing.mode.name", newMode.name());
		this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/UPDATED", params));
    }

    @Override
    public void onProductRemoved(final Long productId) {
    	// Delegates directly; nothing in this class's own DAO state is touched here.
    	requestManager.onProductRemoved(productId);
    }
    
	@Override
	public DateTime getLastFlushDate() {
		return downloadItemDAO.getLastFlushDate();
	}

	@Override
	public void loadFromPersistence() {
		requestManager.loadFromPersistence();
	}

	@Override
	public int getNbItemsProducts(final DownloadItemState state) {
		Map<String, Object> filterItems = new HashMap<String, Object>();
		// The DAO is filtered on the state's int value. For example, with 4 items in ERROR,
		// getNbItemsProducts(ERROR) returns 4. The DAO result must not be null, because size() is
		// called on it directly.
		filterItems.put("state", state.getIntValue());
		Collection<DownloadableItem> items = downloadItemDAO.getDownloadableItems(filterItems);
		return items.size();
	}

    /**
     * Sets the request manager.
     *
     * @param requestManager the new request manager
     */
    protected void bindRequestManager(final RequestManager requestManager) {
	this.requestManager = requestManager;
    }
    /**
     * Each unbind clears its field only when the departing service is the one currently held. A
     * late unbind of a replaced service then keeps the newer binding.
     */
    protected void unbindRequestManager(final RequestManager manager) {
    	if(requestManager == manager) {
    		requestManager = null;
    	}
    }
    
    protected void bindConsumerManager(final ConsumerManager consumerManager) {
	this.consumerManager = consumerManager;
    }
    protected void unbindConsumerManager(final ConsumerManager manager) {
    	if(consumerManager == manager) {
    		consumerManager = null;
    	}
    }
    
    protected void bindQueueManager(final QueueManager queueManager) {
	this.queueManager = queueManager;
    }
    protected void unbindQueueManager(final QueueManager manager) {
    	if(queueManager == manager) {
    		queueManager = null;
    	}
    }
    
    protected void bindCachingManager(final CachingManager cachingManager) {
	this.cachingManager = cachingManager;
    }
    protected void unbindCachingManager(final CachingManager manager) {
    	if(cachingManager == manager) {
    		cachingManager = null;
    	}
    }
    
    protected void bindProductDAO(final ProductDAO productDAO) {
	this.productDAO = productDAO;
    }
    protected void unbindProductDAO(final ProductDAO dao) {
    	if(productDAO == dao) {
    		productDAO = null;
    	}
    }
    
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
	this.eventAdmin = eventAdmin;
    }
    protected void unbindEventAdmin(final EventAdmin admin) {
    	if(eventAdmin == admin) {
    		eventAdmin = null;
    	}
    }
    
    
    protected void bindKnxMediaService(final KnxMediaService knxMediaService) {
    	this.knxMediaService = knxMediaService;
    }
    protected void unbindKnxMediaService(final KnxMediaService service) {
    	if(knxMediaService == service) {
    		knxMediaService = null;
    	}
    }

    
    
    protected void bindCompareInstallationManager(final CompareInstallationManager compareInstallationManager) {
	this.compareInstallationManager = compareInstallationManager;
    }
    protected void unbindCompareInstallationManager(final CompareInstallationManager manager) {
    	if(compareInstallationManager == manager) {
    		compareInstallationManager = null;
    	}
    }
    
    protected void bindCouplerDiscoverer(final CouplerDiscoverer couplerDiscoverer) {
	this.couplerDiscoverer = couplerDiscoverer;
    }
    protected void unbindCouplerDiscoverer(final CouplerDiscoverer discoverer) {
    	if(couplerDiscoverer == discoverer) {
    		couplerDiscoverer = null;
    	}
    }
    
    protected void bindDownloadItemDAO(final DownloadItemDAO downloadItemDAO) {
	this.downloadItemDAO = downloadItemDAO;
    }
    /**
     * Once this DAO is unbound, download, cancel and the state getters all dereference a null
     * field until a new one is bound.
     */
    protected void unbindDownloadItemDAO(final DownloadItemDAO dao) {
    	if(downloadItemDAO == dao) {
    		downloadItemDAO = null;
    	}
    }
    protected void bindCouplerSessionManager(final CouplerSessionManager couplerSessionManager) {
        this.couplerSessionManager = couplerSessionManager;
    }
    /**
     * The same identity check applies here.
     */
    protected void unbindCouplerSessionManager(final CouplerSessionManager manager) {
    	if(couplerSessionManager == manager) {
    		couplerSessionManager = null;
    	}
    }
}
