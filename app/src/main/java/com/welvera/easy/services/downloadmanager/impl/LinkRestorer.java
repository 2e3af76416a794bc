/*
 * Restores group links from cached entity maps, and is published as an EntityRestorer component.
 * Create and update both build a GroupLink from the cached map through createGroupLink and then
 * hand it to the GroupLinkDAO. Listing and deletion work on string ids directly. DAO and
 * persistence failures are logged inside each hook rather than thrown to its caller, and restore
 * hands the label "GroupLinks" to the inherited restoreEntities.
 */
package com.welvera.easy.services.downloadmanager.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.GroupLink;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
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
public class LinkRestorer extends AbstractEntityRestorer {
	
	
	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

    
    /** The group link DAO. */
    @Reference
    private GroupLinkDAO linkDao;


	@Override
	protected void updateEntity(Map<String, Object> entityCached) {
		try {
			final GroupLink groupLink = createGroupLink(entityCached);
			// A null link means fromMap already failed and was logged, so the DAO call is skipped.
			if (groupLink != null) {
				linkDao.update(groupLink);
			}
	    } catch (DAOException e) {
		logger.error("error while updating grouplink", e);
	    }
	}

	/**
	 * Builds the link around the cached id. If fromMap fails, the error is logged and null is
	 * returned, so nothing is handed to the DAO.
	 */
	private GroupLink createGroupLink(final Map<String, Object> entityCached) {
		GroupLink groupLink = null;
		// The cached id is kept as a String and never parsed, so a non-numeric id raises no
		// NumberFormatException here, unlike the channel restorer. A non-String value still makes
		// the cast throw ClassCastException.
		final String cachingId = (String)entityCached.get(CachingFilteringConstants.CACHING_ID.name());
		groupLink = new GroupLink(cachingId);
		try {
		    // The link is built with its id first and only then filled from the map, so a map that
		    // also holds an id key may affect the result, depending on what fromMap reads.
		    groupLink.fromMap(entityCached);
		} catch (PersistenceException e) {
		    logger.error("error while creating grouplink {}", cachingId, e);
		    return null;
		}
		
		return groupLink;
	}

	@Override
	protected void createEntity(Map<String, Object> entityCached) {
		try {
			final GroupLink groupLink = createGroupLink(entityCached);
			if (groupLink != null) {
				// Create uses the same builder as update, so a cached entry that fails fromMap is
				// neither created nor updated.
				linkDao.create(groupLink);
			}
	    } catch (DAOException e) {
		logger.error("error while creating grouplink", e);
	    }
	}

	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		final List<String> entityIds = new ArrayList<String>();
        List<GroupLink> groupLinks = linkDao.findAll();
        // A null or empty result from findAll yields an empty list, never null.
        if(!CollectionUtils.isNullOrEmpty(groupLinks)) {
	        for(final GroupLink gl : groupLinks) {
	        	// The ids go out as strings, the same form deleteEntity passes on to the DAO
	        	// unchanged.
	        	entityIds.add(gl.getId().toString());
	        }
        }
        return entityIds;
	}

	@Override
	protected void deleteEntity(final String entityId) {
		try {
			 // The id is passed as the string received, with no conversion, so a DAOException for
			 // an unknown id is only logged.
			 linkDao.delete(entityId);
	    } catch (DAOException e) {
		logger.error("error while deleting group link {}", entityId, e);
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.EntityRestorer#restore()
	 */
	@Override
	public void restore() {
		restoreEntities("GroupLinks");
	}
	
    /**
     * Sets the group link DAO.
     *
     * @param linkDao the new group link DAO
     */
    protected void bindLinkDao(final GroupLinkDAO linkDao) {
	this.linkDao = linkDao;
    }
    protected void unbindLinkDao(final GroupLinkDAO dao) {
        // The field is cleared only when the departing DAO is the one currently bound.
        if(linkDao == dao) {
        	linkDao = null;
        }
    }
}
