/*
 * Keeps group links in an in-memory map keyed by id, backed by the LinkConfiguration store and
 * announced through OSGi EventAdmin. The map is filled lazily: activate marks it for reload, and
 * the first find copies every stored link into it. Creating, updating and deleting write to the
 * store and the map, and the notifying variants then post an event carrying the link id and, for
 * add and update, its state. The WithoutNotification methods, putInMap and clearMap change storage
 * or the cache without posting anything.
 */
package com.welvera.easy.dao.link.impl;

import com.welvera.easy.common.LinkState;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.factory.GroupLinkFactory;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.services.link.LinkConfiguration;
import com.welvera.easy.services.link.filtering.ResourceFilterGroupLink;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.osgi.fw.utils.validation.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(GroupLinkDAO.class)
public class GroupLinkDAOImpl implements GroupLinkDAO {
    
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    @Reference
    private EventAdmin eventAdminService;
    
    @Reference
    private LinkConfiguration grouplinkConfiguration;
    
    @Reference
    private GroupLinkFactory groupLinkFactory;
    
    /**
     * Cache keyed by GroupLink.getId(). Only update(GroupLink) is synchronized, so concurrent
     * callers depend on this ConcurrentHashMap's own thread safety.
     */
    private Map<Long, GroupLink> mapGroupLinks;
    
    /**
     * True until the first loadFromPersistence; find checks it so the store is read once per
     * activation.
     */
    private boolean isNeedReloadFromPersistence;
    
    @Activate
    protected void activate() {
        // Created on activation rather than at declaration, so each activation starts with an
        // empty cache that find will fill.
        mapGroupLinks = new ConcurrentHashMap<Long, GroupLink>();
        isNeedReloadFromPersistence = true;
    }
    
    @Deactivate
    protected void deactivate() {
        mapGroupLinks.clear();
        // With the configuration reference dropped, a later loadFromPersistence skips reading the
        // store.
        grouplinkConfiguration = null;
    }
    
    /**
     * Clears the flag before reading, so the store is read once per activation even when no
     * configuration is bound and nothing gets loaded. Stored links overwrite cached entries with
     * the same id; cached links that are not in the store stay.
     */
    public void loadFromPersistence() {
        isNeedReloadFromPersistence = false;
        if (grouplinkConfiguration != null) {
            for (GroupLink groupLink : grouplinkConfiguration.getAll()) {
                mapGroupLinks.put(groupLink.getId(), groupLink);
            }
        }
    }
    
    @Override
    public GroupLink createGroupLink(List<Long> inputs, List<Long> outputs) throws DAOException {
        
        // Both lists are checked for null and emptiness before the factory builds a link, so an
        // invalid call allocates nothing and persists nothing.
        Preconditions.getInstance().checkNotNull("inputs", inputs);
        Preconditions.getInstance().checkNotEmpty("inputs", inputs);
        
        Preconditions.getInstance().checkNotNull("outputs", outputs);
        Preconditions.getInstance().checkNotEmpty("outputs", outputs);
        
        GroupLink groupLink = groupLinkFactory.create(inputs, outputs);
        
        // The state is set to INIT before persisting, so the stored copy and the added event both
        // carry INIT.
        groupLink.setState(LinkState.INIT);
        logger.debug("Add GroupLink {}", groupLink.getId());
        // If the store rejects the link, it is neither cached nor announced, and the caller gets a
        // DAOException with PERSISTENCE_ERROR.
        try {
            grouplinkConfiguration.add(groupLink);
        } catch (ConfigurationException e) {
            logger.error("Error when trying to add the link", e);
            throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
        mapGroupLinks.put(groupLink.getId(), groupLink);
        sendEvent(LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue(), groupLink);
        return groupLink;
    }
    
    /**
     * Event properties hold the link id and its state as a string. EventAdmin.postEvent delivers
     * asynchronously, so listeners receive the event after this method returns.
     */
    private void sendEvent(String topic, GroupLink groupLink) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(LinkConstants.GROUP_LINK_ID.getValue(), groupLink.getId());
        params.put(LinkConstants.GROUP_LINK_STATE_LABEL.getValue(), groupLink.getState()
                .toString());
        eventAdminService.postEvent(new Event(topic, params));
        
    }
    
    /**
     * Posts an update event with state OK and no link id, so listeners cannot tell from the event
     * alone which link it concerns.
     */
    public void sendEvent() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(LinkConstants.GROUP_LINK_STATE_LABEL.getValue(), LinkState.OK.toString());
        eventAdminService.postEvent(new Event(LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue(),
                params));
    }
    
    @Override
    public List<GroupLink> find(Map<String, Object> filters) {
        // The first query after activation pulls the stored links into the cache; later queries
        // read only the cache.
        if (isNeedReloadFromPersistence) {
            loadFromPersistence();
        }
        // Filtering runs on a snapshot of the cached values, and the result is copied again, so
        // callers may change the returned list without touching the cache.
        List<GroupLink> groupLinksToFiltered = new ArrayList<>(mapGroupLinks.values());
        Collection<GroupLink> filteredGroupLinks =
                new ResourceFilterGroupLink().filter(groupLinksToFiltered, filters);
        return new ArrayList<GroupLink>(filteredGroupLinks);
    }
    
    @Override
    public GroupLink findById(Long id) {
        // Reads the cache directly without the lazy load that find performs. A null id returns
        // null here because ConcurrentHashMap.get rejects null keys.
        if (id == null) {
            return null;
        }
        return mapGroupLinks.get(id);
    }
    
    @Override
    public synchronized GroupLink update(GroupLink groupLink) throws DAOException {
        if (groupLink != null) {
            updateWithoutNotification(groupLink);
            sendEvent(LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue(), groupLink);
        }
        return groupLink;
    }
    
    @Override
    public void updateWithoutNotification(GroupLink groupLink) throws DAOException {
        // The cache is updated before the store, so if the store write fails, the cache already
        // holds the new link while the DAOException propagates.
        mapGroupLinks.put(groupLink.getId(), groupLink);
        try {
            logger.debug("Update GroupLink {}", groupLink.getId());
            grouplinkConfiguration.update(groupLink);
        } catch (ConfigurationException e) {
            logger.error("Error when trying to update the link" + groupLink.getId(), e);
            throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
    }
    
    /**
     * The removal event carries only the id, as the string passed in.
     */
    public void delete(String id) throws DAOException {
        deleteWithoutNotification(id);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(LinkConstants.GROUP_LINK_ID.getValue(), id);
        eventAdminService.postEvent(new Event(LinkConstants.GROUP_LINK_REMOVED_TOPIC.getValue(),
                params));
    }
    
    public void deleteWithoutNotification(String id) throws DAOException {
        try {
            // "GroupLinks" is the configurable name that LinkConfigurationImpl uses for group
            // links.
            grouplinkConfiguration.remove("GroupLinks", id);
        } catch (ConfigurationException e) {
            logger.error("Error when trying to remove the link" + id, e);
            throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
        // The id must be the decimal text of the Long key: "42" removes key 42L, which is how
        // delete(GroupLink) builds it with getId().toString(). The cache entry is dropped only
        // after the store removal succeeds.
        mapGroupLinks.remove(Long.valueOf(id));
    }
    
    @Override
    public void delete(GroupLink groupLink) throws DAOException {
        // A null link is logged and ignored rather than raising an exception.
        if (groupLink != null) {
            
            delete(groupLink.getId().toString());
        } else
            logger.error("grouplink to remove is null");
        
    }
    
    @Override
    public GroupLink create(GroupLink groupLink) {
        // Unlike createGroupLink, a persistence failure is not thrown: it is logged, the link is
        // not cached, no event is posted and null is returned.
        try {
            grouplinkConfiguration.add(groupLink);
        } catch (ConfigurationException e) {
            logger.error("error while adding group link", e);
            return null;
        }
        // No INIT state is assigned on this path, so the link is stored and announced with
        // whatever state the caller set.
        mapGroupLinks.put(groupLink.getId(), groupLink);
        sendEvent(LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue(), groupLink);
        return groupLink;
    }
    
    @Override
    public Collection<Link> getAllLinks() {
        Collection<Link> links = new ArrayList<>();
        // Flattens the member links of every cached group link into one list. Duplicates across
        // groups are kept, and since no lazy load is triggered, the result is empty before the
        // first find.
        if (mapGroupLinks != null && !mapGroupLinks.isEmpty()) {
            for (GroupLink groupLink : mapGroupLinks.values()) {
                links.addAll(groupLink.getLinks());
            }
        }
        return links;
    }
    
    @Override
    public void deleteAll() throws DAOException {
        // The cache is cleared before the store, so on a persistence failure the cache is already
        // empty while the stored links remain. No removal events are posted.
        mapGroupLinks.clear();
        try {
            grouplinkConfiguration.removeConfigurable("GroupLinks");
        } catch (ConfigurationException e) {
            throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
        }
        
    }
    
    /**
     * Cache-only helpers that neither persist nor post events; findAll also skips the lazy load.
     */
    public void putInMap(GroupLink groupLink) {
        mapGroupLinks.put(groupLink.getId(), groupLink);
    }
    
    public void clearMap() {
        mapGroupLinks.clear();
    }
    
    public List<GroupLink> findAll() {
        return new ArrayList<>(mapGroupLinks.values());
    }
    
    @Override
    public GroupLink getGroupLink(Link link) throws DAOException {
        if (link == null) {
            throw new DAOException("null link in parameter", GroupLinkExceptionCode.BAD_ARGUMENT);
        }
        Map<String, Object> filters = new HashMap<>();
        // Filters by the link's id under the LINK_ID key through find, which may trigger the lazy
        // load. If several group links match, the first in map iteration order is returned, an
        // order ConcurrentHashMap does not define; no match returns null.
        filters.put(LinkConstants.LINK_ID.getValue(), link.getId());
        List<GroupLink> groupLinks = find(filters);
        if (!CollectionUtils.isNullOrEmpty(groupLinks)) {
            return groupLinks.iterator().next();
        }
        
        return null;
    }
    
    @Override
    public void update(Collection<GroupLink> groupLinks) throws DAOException {
        // Stops at the first failing link; links before it are already persisted, cached and
        // announced. The rethrown DAOException keeps the original message and exception code.
        for (GroupLink groupLink : groupLinks) {
            try {
                update(groupLink);
            } catch (DAOException e) {
                throw new DAOException(e.getMessage(), e, e.getExceptionCode());
            }
            
        }
    }
    
    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }
    
    /**
     * Each unbind clears its reference only when it holds the instance being unbound, so a
     * replacement that was bound first is kept.
     */
    protected void unbindEventAdminService(EventAdmin admin) {
        if (eventAdminService == admin) {
            eventAdminService = null;
        }
    }
    
    protected void bindGrouplinkConfiguration(LinkConfiguration grouplinkConfiguration) {
        this.grouplinkConfiguration = grouplinkConfiguration;
    }
    
    protected void unbindGrouplinkConfiguration(LinkConfiguration configuration) {
        if (grouplinkConfiguration == configuration) {
            grouplinkConfiguration = null;
        }
    }
    
    protected void bindGroupLinkFactory(GroupLinkFactory groupLinkFactory) {
        this.groupLinkFactory = groupLinkFactory;
    }
    
    protected void unbindGroupLinkFactory(GroupLinkFactory factory) {
        if (groupLinkFactory == factory) {
            groupLinkFactory = null;
        }
    }
    
}
