/*
 * Deletes stored links whose input and output datapoints have no connection code in common.
 * cleanGhostLinks opens a LinkSessionManager session named "cleanGhostLinks", scans every link
 * through the DAOs, and passes the mismatched ones to LinkManager.removeLinks. The session is
 * flushed in a finally block, so it is flushed even when removal fails. A GroupLinkException is
 * logged and not rethrown, so callers see no error.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.link.GhostLinksFinder;
import com.welvera.easy.services.link.LinkManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class GhostLinksFinderImpl implements GhostLinksFinder {
	Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private GroupLinkDAO groupLinkDAO;
	@Reference
	private ChannelDAO channelDao;
	@Reference
	private LinkManager linkManager;
	@Reference
	private LinkSessionManager linkRequestManagerFactory;

	@Override
	public void cleanGhostLinks() {
		try {
			// The session must be open before removeLinks so the removals are gathered into it and
			// sent out by the flush below.
			linkRequestManagerFactory.open("cleanGhostLinks");
			linkManager.removeLinks(findLinksBetweenIncompatibleCC());
		} catch (GroupLinkException e) {
			logger.error("error while cleaning ghost links", e);
		} finally {
			linkRequestManagerFactory.flush();
		}
	}

	/**
	 * Resolves both datapoints of each link by id and keeps the link when checkCC finds no shared
	 * code. Collecting into a HashSet means the same link is passed on only once.
	 */
	private Set<Link> findLinksBetweenIncompatibleCC() {
		final Set<Link> ghostLinks = new HashSet<>();
		final Collection<Link> allLinks = groupLinkDAO.getAllLinks();
		for (final Link link : allLinks) {
			final DataPoint inputDatapoint = channelDao
					.getDatapointById(link.getInputDatapointId());
			final DataPoint outputDatapoint = channelDao
					.getDatapointById(link.getOutputDatapointId());
			if (!checkCC(inputDatapoint.getConnectionCodes(),
					outputDatapoint.getConnectionCodes())) {
				ghostLinks.add(link);
			}
		}
		return ghostLinks;
	}

	/**
	 * Returns true on the first equal pair and false otherwise. If either collection is empty the
	 * result is false, so a datapoint without connection codes makes all its links ghosts.
	 * Example: input {A, B} and output {C, B} match on B.
	 */
	private boolean checkCC(final Collection<ConnectionCode> inputCodes,
			final Collection<ConnectionCode> outputsCodes) {
		for (final ConnectionCode code : inputCodes) {
			for (final ConnectionCode codeToCompare : outputsCodes) {
				if (code.equals(codeToCompare)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Bind and unbind methods set and clear the references; an unbind clears a field only if it
	 * still holds the instance being unbound.
	 */
	protected void bindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
		this.groupLinkDAO = groupLinkDAO;
	}

	protected void unbindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
		if (this.groupLinkDAO == groupLinkDAO) {
			this.groupLinkDAO = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao) {
			this.channelDao = null;
		}
	}

	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager linkManager) {
		if (this.linkManager == linkManager) {
			this.linkManager = null;
		}
	}

	protected void bindLinkRequestManagerFactory(
			LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(
			LinkSessionManager linkRequestManagerFactory) {
		if (this.linkRequestManagerFactory == linkRequestManagerFactory) {
			this.linkRequestManagerFactory = null;
		}
	}
}
