/*
 * Persists group links under the configurable "GroupLinks" and rebuilds each one from its stored
 * property map through GroupLinkFactory. Entry keys are decimal ids parsed with Long.valueOf, so a
 * non-numeric key raises NumberFormatException.
 */
package com.welvera.easy.dao.link.impl;

import com.welvera.easy.factory.GroupLinkFactory;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.services.link.LinkConfiguration;
import com.welvera.knxng.services.caching.AbstractConfigurationWithCaching;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(LinkConfiguration.class)
public class LinkConfigurationImpl extends AbstractConfigurationWithCaching<GroupLink> implements
        LinkConfiguration {

    @Reference
    private GroupLinkFactory groupLinkFactory;
    
    @Override
    public List<GroupLink> getAllEntities() {
        List<GroupLink> groupLinks = new ArrayList<>();
        // Each entry maps an id string to that link's stored properties; entries the factory turns
        // into null are skipped.
        Map<String, Map<String, Object>> allProperties =
                configTreePersistenceService.getAllEntities(getConfigurable());
        for (Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
            GroupLink groupLink = groupLinkFactory.create(Long.valueOf(entry.getKey()), entry.getValue());
            if (groupLink != null) {
                groupLinks.add(groupLink);
            }
        }
        return groupLinks;
    }

    @Override
    protected void cacheEntity(Map.Entry<String, Map<String, Object>> entityMapEntry)
            throws PersistenceException {
        // Unlike getAllEntities, the factory result is handed to the caching manager without a
        // null check.
        cachingManager.add(groupLinkFactory.create(Long.valueOf(entityMapEntry.getKey()), entityMapEntry.getValue()));
        
    }

    @Override
    protected String getConfigurable() {
        // Must match the name that GroupLinkDAOImpl passes to remove and removeConfigurable.
        return "GroupLinks";
    }
    
    protected void bindGroupLinkFactory(GroupLinkFactory groupLinkFactory) {
        this.groupLinkFactory = groupLinkFactory;
    }
    
    /**
     * Clears the factory only if it is the instance being unbound, so a replacement bound first is
     * kept.
     */
    protected void unbindGroupLinkFactory(GroupLinkFactory factory) {
        if (groupLinkFactory == factory) {
            groupLinkFactory = null;
        }
    }

}
