/*
 * Keeps snapshots of a configuration service's persisted entities in a caching manager while
 * request processing runs in BATCH mode. On activation it registers itself as an OSGi EventHandler
 * for the download-manager UPDATED topic, then reads the processing mode from the RequestManager
 * platform configuration. The mutating calls add, update, updateNode, updateProperty and
 * name-based remove first call cache, then delegate to the superclass. cache copies an entity's
 * persisted state only when the mode is BATCH, its id is listed in entityToCacheIds, and it is not
 * yet cached. Mode events rebuild or clear that id list, and synchronized methods guard the shared
 * mode and list.
 */
package com.welvera.knxng.services.caching;

import com.welvera.knxng.persistence.entity.RequestManagerConfiguration;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.AbstractConfiguration;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.caching.CachingManager;
import com.welvera.osgi.fw.services.caching.EntityIdList;
import com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public abstract class AbstractConfigurationWithCaching<T extends MappableEntity> extends AbstractConfiguration<T> {
    
    /**
     * Created from the runtime class, so log lines name the concrete subclass.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    protected CachingManager cachingManager;
    
    /**
     * Set to the RequestManagerConfiguration default at activation, then replaced by the persisted
     * mode and later by event-supplied modes.
     */
    protected RequestProcessingMode requestProcessingMode;
    
    /**
     * Node names of entities to snapshot before their first change in BATCH mode.
     * clearEntityIdList replaces it with a fresh list, and cacheIdsOfEntityToBeCached fills it.
     */
    private EntityIdList<T> entityToCacheIds;
    
    private ServiceRegistration eventHandlerRegistration;
    
    @Activate
    public void activate(BundleContext bc) {
        eventHandlerRegistration = registerEventHandling(bc);
        loadRequestProcessingModeFromPersistence();
    }
    
    @Deactivate
    protected void deactivate() {
        // The registration is nulled after unregistering, so a repeated deactivate unregisters
        // only once.
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
            eventHandlerRegistration = null;
        }
    }
    
    @Override
    public void update(T entity) throws ConfigurationException {
        if (entity != null) {
            // Caching runs before super.update so the cache receives the state as it was before
            // this change.
            cache(entity.getConfigurable(), entity.getNodeName());
            super.update(entity);
        }
    }
    
    
    @Override
    public void updateNode(String configurableName, String[] path, String nodeName, Map<String, Object> data) throws ConfigurationException {
        
        // Only the first path element is used as the node id; a null path passes a null id.
        cache(configurableName, path == null ? null : path[0]);
                
        super.updateNode(configurableName, path, nodeName, data);

    }
    
    
    /**
     * Shares its monitor with getAll and handleDownloadUpdatedEvent, so the mode and id list
     * cannot change during the check.
     */
    protected synchronized void cache(String configurableName, String id) {
        if (hasToBeCached(id)) {
            try {
                Map<String, Map<String, Object>> entity = configTreePersistenceService.getEntity(configurableName,
                        id);
                if (!CollectionUtils.isMapNullOrEmpty(entity)) {
                    // Only the first entry of the returned map is handed to cacheEntity.
                    cacheEntity(entity.entrySet().iterator().next());
                }
            } catch (PersistenceException e) {
                // The failure is logged and swallowed, so the caller's change still goes ahead
                // without a snapshot.
                logger.error("impossible to get configurabe {} and node {} in persistence",
                        configurableName, id, e);
            }
        }
    }


    private boolean hasToBeCached(String id) {
        // Short-circuits in order, so in DIRECT mode neither the id list nor the caching manager
        // is consulted.
        return RequestProcessingMode.BATCH.equals(requestProcessingMode)
                && entityToCacheIds.getEntityIdList().contains(id)
                && !cachingManager.isAlreadyCached(id);
    }
    
    protected abstract void cacheEntity(Map.Entry<String, Map<String, Object>> entry) throws PersistenceException;


    @Override
    public void updateProperty(String configurableName, Long id, String propertyKey, Object value) throws ConfigurationException {
        
        // The numeric id is converted with String.valueOf, so a null Long becomes the string
        // "null".
        cache(configurableName, String.valueOf(id));
        
        super.updateProperty(configurableName, id, propertyKey, value);
    }


    @Override
    public void remove(T entity) throws ConfigurationException {
        if (entity != null) {
            super.remove(entity);
        }
    }


    @Override
    public void remove(String configurable, String nodeName) throws ConfigurationException {
        
        // Snapshots the node before removal, so the cache still holds the removed entity in BATCH
        // mode.
        cache(configurable, nodeName);
        
        super.remove(configurable, nodeName);
    }
    
    
    
    /**
     * registers this component as event handler for changes in the downloading mode
     * (DIRECT, BATCH)
     */
    private ServiceRegistration registerEventHandling(BundleContext bc) {
        Dictionary<Object, Object> dict = new Hashtable<>();

        // This string must match the case label in doHandleEvent, or the events are only logged.
        String[] topics = { "com/welvera/knxng/services/downloadManagerEvent/UPDATED" };
        dict.put(EventConstants.EVENT_TOPIC, topics);
        return bc.registerService(EventHandler.class.getName(), this, dict);
    }
    
    
    protected void doHandleEvent(Event event) {
        // Any other topic is logged at debug level and changes no state.
        switch (event.getTopic()) {
        case "com/welvera/knxng/services/downloadManagerEvent/UPDATED":
            handleDownloadUpdatedEvent(event);
            break;

        default:
            logger.debug("no action for event topic {}", event.getTopic());
            break;
        }
    }
    
    
    private synchronized void handleDownloadUpdatedEvent(Event event) {
        // The "mode" property is cast to Integer before conversion. An event without it is
        // ignored.
        Object processingMode = event.getProperty("mode");
        if (processingMode != null) {
            RequestProcessingMode newMode = RequestProcessingMode.getEnum((Integer) processingMode);
            // On a real change, the new mode is applied to the id list before the field is
            // updated. For example, going from DIRECT to BATCH builds the list, then stores BATCH.
            // A repeated BATCH event instead discards this configurable's cached items and relists
            // current entities.
            if (!requestProcessingMode.equals(newMode)) {
                cacheIds(newMode);
                requestProcessingMode = newMode;
            } else if (RequestProcessingMode.BATCH.equals(newMode)){
                logger.debug("download in batch mode, cache the new configuration");
                removeEntitiesFromCache();
                cacheIdsOfEntityToBeCached();
            }
        }
    }

    public void cacheIds(RequestProcessingMode newMode) {
        if (RequestProcessingMode.BATCH.equals(newMode)) {
            cacheIdsOfEntityToBeCached();
        } else if (RequestProcessingMode.DIRECT.equals(newMode)) {
            clearEntityIdList();
        } else {
            // For any other mode, only an error is logged, and neither the id list nor the cache
            // is touched.
            logger.error("request processing mode {} not implemented", newMode);
        }
    }
    
    
    private void removeEntitiesFromCache() {
        Map<String, Object> entityFilter = new HashMap<String, Object>();
        // The item-type filter selects every cached item of this configurable.
        entityFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(), getConfigurable());
        cachingManager.remove(entityFilter);
    }
    
    
    public synchronized List<T> getAll() {

        // In DIRECT mode, each call rebuilds the id list; in BATCH mode the existing list is left
        // as is.
        if (RequestProcessingMode.DIRECT.equals(requestProcessingMode)) {
            /*
             * don't use the cache but get info directly in persistence storage, but cache the ids
             */
            cacheIdsOfEntityToBeCached();
        }
        return getAllEntities();
    }
    
    
    protected abstract List<T> getAllEntities();


    private void cacheIdsOfEntityToBeCached() {
        // Clearing first drops ids of deleted entities. An empty result leaves an empty list and
        // adds nothing to the manager.
        clearEntityIdList();
     
        List<T> allExistingEntities = getAllEntities();
        if (!CollectionUtils.isNullOrEmpty(allExistingEntities)) {
            for (T entity : allExistingEntities) {
                entityToCacheIds.getEntityIdList().add(entity.getNodeName());
            }
            
            try {
                // A persistence failure is logged, and the in-memory list is kept anyway.
                cachingManager.add(entityToCacheIds);
            } catch (PersistenceException e) {
                logger.error("unable to persist {}", entityToCacheIds.getNodeName(), e);
            }
        }
    }


    private void clearEntityIdList() {
        // The new list is tagged with this configurable. Removing by that type also discards any
        // entity snapshots cached earlier.
        entityToCacheIds = new EntityIdList<>(getConfigurable());

        Map<String, Object> entityFilter = new HashMap<String, Object>();
        entityFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(), entityToCacheIds.getConfigurable());
        cachingManager.remove(entityFilter);
    }
    
    protected abstract String getConfigurable();


    @Override
    public void add(T entity) throws ConfigurationException {
        if (entity != null) {
            cache(entity.getConfigurable(), entity.getNodeName());
            super.add(entity);
        }
    }
    
    
    

    private void loadRequestProcessingModeFromPersistence() {
        // This default stays if the configuration is missing or unreadable. In that case cacheIds
        // is not run and the id list is left unset.
        requestProcessingMode = RequestManagerConfiguration.DEFAULT_PROCESS_MODE;
        try {
            Map<String, Map<String, Object>> conf = configTreePersistenceService.getEntity("PlatformConfiguration", "RequestManager");
            // The returned map is keyed by node name, so the RequestManager entry holds the
            // fields.
            if (conf != null && conf.containsKey("RequestManager")) {
                RequestManagerConfiguration rMCfg = new RequestManagerConfiguration();
                rMCfg.fromMap(conf.get("RequestManager"));
                requestProcessingMode = rMCfg.getProcessingMode();

                // Once processing mode is initialized from persistence, we need to run initial caching.
                cacheIds(requestProcessingMode);
            }
        } catch (PersistenceException e) {
            logger.debug("RequestManager: An error occured while trying to load component configuration.", e);
        }

        logger.debug("RequestManager: After initialization from peristence processing mode is: {}", requestProcessingMode);
    }
    

    
    protected void bindCachingManager(CachingManager cachingManager) {
        this.cachingManager = cachingManager;
    }

    protected void unbindCachingManager(CachingManager manager) {
        // The reference is cleared only when unbinding the instance currently held, so a late
        // unbind of a replaced manager keeps the new one.
        if (this.cachingManager == manager) {
            this.cachingManager = null;
        }
    }

}
