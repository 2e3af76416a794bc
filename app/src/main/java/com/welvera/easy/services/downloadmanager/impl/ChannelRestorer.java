/*
 * Restores channels from cached entity maps, and is published as an OSGi declarative service under
 * EntityRestorer. Each cached entry carries its id as a string under the CACHING_ID key. Updates
 * go through the channel manager's rollback, while creation, listing and removal go straight to
 * the channel DAO. Both references are injected by the component runtime through the bind/unbind
 * pairs, and restore hands the label "Channels" to the inherited restoreEntities.
 */
package com.welvera.easy.services.downloadmanager.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.osgi.fw.services.caching.AbstractEntityRestorer;
import com.welvera.osgi.fw.services.caching.EntityRestorer;
import com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = EntityRestorer.class)
public class ChannelRestorer extends AbstractEntityRestorer {
	
	/** The slf 4 j logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/** The channel manager. */
	@Reference
	private ChannelManager channelManager;
	@Reference
	private ChannelDAO channelDao;

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.AbstractEntityRestorer#updateEntity(java.util.Map)
	 */
	@Override
	protected void updateEntity(final Map<String, Object> entityCached) {
		// The cached id must be a String holding a decimal long, for example "42" becomes 42L. A
		// non-String value makes the cast throw ClassCastException, and a missing or non-numeric
		// one makes Long.valueOf throw NumberFormatException. Neither is caught here; only
		// ChannelException below is caught.
		final Long cachingId = Long.valueOf((String)entityCached.get(CachingFilteringConstants.CACHING_ID.name()));
		try {
		    channelManager.rollbackChannel(cachingId, entityCached);
		} catch (ChannelException e) {
		    // The log argument is the id of the channel being rolled back. The failure
		    // is logged and not rethrown.
		    logger.error("error while updating channel {}", cachingId, e);
		}
	}

	@Override
	protected void createEntity(Map<String, Object> entityCached) {
		// The parsed id is written into the same map under "channel.id" before addChannel sees it,
		// so the caller's map is modified. For example, CACHING_ID "42" adds channel.id = 42L.
		entityCached.put("channel.id", Long.valueOf((String)entityCached.get(CachingFilteringConstants.CACHING_ID.name())));
		channelDao.addChannel(entityCached);
	}

	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		final List<String> channelIds = new ArrayList<String>();
        List<Channel> channels = channelDao.getChannels(null);
        // A null or empty result from the DAO yields an empty list, never null.
        if(!CollectionUtils.isNullOrEmpty(channels)) {
	        for(final Channel channel : channels) {
	        	// Ids are turned back into decimal strings, the same form that deleteEntity parses
	        	// with Long.valueOf.
	        	channelIds.add(channel.getId().toString());
	        }
        }
        return channelIds;
	}

	@Override
	protected void deleteEntity(String entityId) {
		try {
		    // A non-numeric id such as "abc" ends in the NumberFormatException branch and is only
		    // logged. A ChannelException is also logged and not rethrown.
		    channelDao.removeChannel(Long.valueOf(entityId), true);
		} catch(NumberFormatException nfe) {
		    logger.error("error while deleting channel {}", entityId, nfe);
		} catch (ChannelException e) {
		    logger.error("error while deleting channel {}", entityId, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.EntityRestorer#restore()
	 */
	@Override
	public void restore() {
		restoreEntities("Channels");
	}
	
    /**
     * Sets the channel manager.
     *
     * @param channelManager the new channel manager
     */
    protected void bindChannelManager(final ChannelManager channelManager) {
	this.channelManager = channelManager;
    }
    protected void unbindChannelManager(final ChannelManager manager) {
    	// The field is cleared only when the service being removed is the one currently held. An
    	// unbind of an older service that arrives after a newer bind therefore leaves the
    	// replacement in place.
    	if(channelManager == manager) {
    		channelManager = null;
    	}
    }
    
    protected void bindChannelDao(final ChannelDAO channelDao) {
    	this.channelDao = channelDao;
    }
    protected void unbindChannelDao(final ChannelDAO dao) {
    	if(channelDao == dao) {
    		channelDao = null;
    	}
    }
}
