/*
 * Builds GroupLink objects in one of two ways. The first takes input and output channel ID
 * collections and passes a null id. The second takes a property map keyed by a group link id,
 * filled through GroupLink.fromMap. A map that cannot be read is logged and yields null instead of
 * an exception.
 */
package com.welvera.easy.services.link.utils;

import com.welvera.easy.factory.GroupLinkFactory;
import com.welvera.easy.link.GroupLink;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a GroupLink from a map
 */
@Component
@Service(GroupLinkFactory.class)
public class GroupLinkFactoryImpl implements GroupLinkFactory {

    private static Logger logger = LoggerFactory.getLogger(GroupLinkFactoryImpl.class);

    public GroupLink create(Collection<Long> inputChannels, Collection<Long> outputChannels) {
        return new GroupLink(null, inputChannels, outputChannels);
    }

    /**
     * Creates a GroupLink from the given properties; returns null if they can't be read.
     */
    public GroupLink create(Long groupLinkId, Map<String, Object> properties) {
        // String.valueOf on a null Long yields the text "null", which then becomes the id.
        GroupLink groupLink = new GroupLink(String.valueOf(groupLinkId));

        try {
            groupLink.fromMap(properties);

        } catch (PersistenceException e) {
            logger.error("Could not create the grouplink with the information of the map {}", properties, e);
            // Returning null instead of the partly filled object means callers must check for
            // null.
            groupLink = null;
        }

        return groupLink;
    }

}
