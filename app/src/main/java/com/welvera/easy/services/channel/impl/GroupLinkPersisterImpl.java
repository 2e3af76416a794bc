/*
 * Recomputes and stores the group links touched by a set of channels. persist first collects the
 * channels reached by the requests' group addresses or channel ids, while
 * createGroupLinksAndPersist takes the channels directly; both end in
 * createGroupLinksForChannelsAndPersist. That method loads the stored group links referencing any
 * of those channels and widens the channel set with every channel those links reference. The
 * helper then rebuilds links for the whole set, and old and new links are compared, keyed by input
 * channel id, to delete, add or update them. All writes skip notification, and the DAO sends one
 * event afterwards.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.channel.GroupLinkPersister;
import com.welvera.easy.services.link.utils.LinkRequestUtils;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = GroupLinkPersister.class)
public class GroupLinkPersisterImpl implements GroupLinkPersister {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * The four collaborators are injected by the component runtime through the bind methods at the
	 * end and cleared by the matching unbind methods.
	 */
	@Reference
	private GroupLinkDAO linkDao;
	@Reference
	private ChannelDAO channelDao;
	@Reference
	private LinkRequestUtils linkRequestUtils;
	@Reference
	private GroupLinkHelper groupLinkHelper;

	@Override
	public void persist(Collection<Request> requests) throws AddressingException {
		// The requests are copied into a list because the lookup helpers take a List; the channels
		// come back merged into one set.
		Collection<MappableChannel> impactedChannelsList = getPossiblyImpactedChannels(new ArrayList<>(requests));
		createGroupLinksForChannelsAndPersist(impactedChannelsList);

	}

	@Override
	public void createGroupLinksAndPersist(Collection<MappableChannel> impactedChannels) {
		createGroupLinksForChannelsAndPersist(impactedChannels);
	}

	private void createGroupLinksForChannelsAndPersist(Collection<MappableChannel> impactedChannelsList) {
		// Null or empty input writes nothing and sends no event.
		if(CollectionUtils.isNullOrEmpty(impactedChannelsList)) {
			// no impacted channels
			return;
		}
		Collection<Long> impactedChannelsListIds = toIdsCollection(impactedChannelsList);
		try {
			// Every stored group link is scanned, and only those with at least one channel id
			// among the impacted ids are kept as the old state.
			Collection<GroupLink> oldGroupLinks = filterGroupLinks(linkDao.findAll(), impactedChannelsListIds);
			// The helper is given the widened channel set, so it also sees channels reachable only
			// through an existing link.
			Collection<GroupLink> newGroupLinks = 
					groupLinkHelper.createLinks(appendOldGroupLinksChannels(impactedChannelsList, oldGroupLinks));
			// Both maps are keyed by input channel id, which is all the delete, add and modify
			// steps compare: an old and a new link with the same input channel count as the same
			// link.
			Map<Long,GroupLink> newGroupLinkMap = getGroupLinkMap(newGroupLinks);
			Map<Long, GroupLink> oldGroupLinkMap = getGroupLinkMap(oldGroupLinks);

			// reset the association: we delete, add and modify all the GroupLinks
			deleteGroupLinks(newGroupLinkMap, oldGroupLinkMap);
			addGroupLinks(newGroupLinkMap, oldGroupLinkMap);
			modifyGroupLinks(newGroupLinkMap, oldGroupLinkMap);
			// Every write above used the WithoutNotification variants, so listeners hear of the
			// change only here, once. If a DAOException stops a loop, writes already made remain
			// and no event is sent.
			linkDao.sendEvent();
		} catch (GroupLinkException e) {
			logger.error("error while creating grouplinks", e);
		} catch (DAOException e) {
			logger.error("error while modifying grouplinks", e);
		}
	}

	private Collection<MappableChannel> appendOldGroupLinksChannels(Collection<MappableChannel> impactedChannelsList,
			Collection<GroupLink> oldGroupLinks) {
		// The passed collection itself grows. For persist it is a HashSet, but with
		// createGroupLinksAndPersist the caller's collection is modified. Example: if channel 5 is
		// impacted and an old link references channels 5, 7 and 9, channels 7 and 9 are loaded and
		// added, so the rebuilt links still include them.
		for (GroupLink gl : oldGroupLinks) {
			ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
			Map<String, Object> filter = channelFilterBuilder.withChannelIds( new ArrayList<>(gl.getAllChannelIds())).build();
			impactedChannelsList.addAll(channelDao.getChannels(filter));
		}
		return impactedChannelsList;
	}

	private Collection<GroupLink> filterGroupLinks(List<GroupLink> findAll, Collection<Long> impactedChannelsListIds) {
		Set<GroupLink> filteredGroupLinks = new HashSet<>();
		// A link is kept as soon as one of its channel ids matches; the break skips the remaining
		// ids of that link.
		for (GroupLink gl : findAll) {
			for (Long id : gl.getAllChannelIds()) {
				if(impactedChannelsListIds.contains(id)) {
					filteredGroupLinks.add(gl);
					break;
				}
			}
		}
		return filteredGroupLinks;
	}

	private Collection<Long> toIdsCollection(Collection<MappableChannel> impactedChannelsList) {
		// A set drops repeated ids and keeps the contains() calls in filterGroupLinks cheap.
		Collection<Long> idsCollection = new HashSet<>();
		for (MappableChannel channel : impactedChannelsList) {
			idsCollection.add(channel.getId());
		}
		return idsCollection;
	}

	/**
	 * Union of two lookups: channels bound to any group address named in the requests, and
	 * channels whose ids the requests name directly.
	 */
	private Collection<MappableChannel> getPossiblyImpactedChannels(List<Request> requests) {
		Set<MappableChannel> castedlist = new HashSet<MappableChannel>();
		Set<GroupAddress> groupAddresses = linkRequestUtils.getAllGroupAddressesFromRequests(requests );
		castedlist.addAll(channelDao.getChannelsByAddress(groupAddresses));
		Set<Long> channelIds = linkRequestUtils.getChannelIds(requests);
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		Map<String, Object> filter = channelFilterBuilder.withChannelIds( new ArrayList<>(channelIds)).build();
		castedlist.addAll(channelDao.getChannels(filter));
		return castedlist;
	}

	private void modifyGroupLinks(Map<Long, GroupLink> newGroupLinkMap, Map<Long, GroupLink> oldGroupLinkMap)
			throws DAOException {
		Collection<GroupLink> modifiedGroupLinks = getModifiedGroupLinks(newGroupLinkMap, oldGroupLinkMap);
		for (GroupLink modifiedGroupLink : modifiedGroupLinks) {
			// The object written is the old persisted link carrying the new content, so its stored
			// id is kept.
			linkDao.updateWithoutNotification(modifiedGroupLink);
		}
	}

	private void addGroupLinks(Map<Long, GroupLink> newGroupLinkMap, Map<Long, GroupLink> oldGroupLinkMap)
			throws DAOException {
		Collection<GroupLink> addedGroupLinks = getNewGroupLinks(newGroupLinkMap, oldGroupLinkMap);
		for (GroupLink addedGroupLink : addedGroupLinks) {
			// Links whose input channel had no stored link are written with the same update call
			// used for modified ones.
			linkDao.updateWithoutNotification(addedGroupLink);
		}
	}

	private void deleteGroupLinks(Map<Long, GroupLink> newGroupLinkMap, Map<Long, GroupLink> oldGroupLinkMap)
			throws DAOException {
		Collection<GroupLink> deletedGroupLinks = getDeletedGroupLinks(newGroupLinkMap, oldGroupLinkMap);
		for (GroupLink deleteGroupLink : deletedGroupLinks) {
			// Deletion is by the link id as a string, so getId must not be null here.
			linkDao.deleteWithoutNotification(deleteGroupLink.getId().toString());
		}
	}

	private Map<Long, GroupLink> getGroupLinkMap(Collection<GroupLink> groupLinks) {
		Map<Long, GroupLink> glMap = new HashMap<>();
		for (GroupLink gl : groupLinks) {
			// If two links share an input channel id, the later one in iteration order replaces
			// the earlier, so only one link per input channel takes part in the comparison.
			glMap.put(gl.getInputChannelId(), gl);
		}
		return glMap;
	}

	/**
	 * Only input channels present in both maps whose content differs are returned. If fromMap
	 * throws, the link is left out, so its stored content is not overwritten.
	 */
	private Collection<GroupLink> getModifiedGroupLinks(Map<Long, GroupLink> newGroupLinkMap,
			Map<Long, GroupLink> oldGroupLinkMap) {
		Collection<GroupLink> modifiedGroupLinks = new ArrayList<GroupLink>();
		for (Long commanderId : newGroupLinkMap.keySet()) {
			GroupLink oldGroupLinkSameInputChannel = oldGroupLinkMap.get(commanderId);
			if (oldGroupLinkSameInputChannel != null) {
				if (!sameGroupLink(newGroupLinkMap.get(commanderId), oldGroupLinkSameInputChannel)) {
					try {
						// copy the content of the new grouplink into the already persisted one
						oldGroupLinkSameInputChannel.getLinks().clear();
						oldGroupLinkSameInputChannel.getOutputChannelIds().clear();
						oldGroupLinkSameInputChannel.getInputChannelIds().clear();
						// If fromMap throws, the old link has already been emptied in memory, but
						// it is not added to the list and is not written.
						oldGroupLinkSameInputChannel.fromMap(newGroupLinkMap.get(commanderId).toMap());
						modifiedGroupLinks.add(oldGroupLinkSameInputChannel);
					} catch (PersistenceException e) {
						logger.error("error while upgrading old grouplink with new grouplink",e);
					}
				}
			}
		}
		return modifiedGroupLinks;
	}

	private Collection<GroupLink> getNewGroupLinks(Map<Long, GroupLink> newGroupLinkMap,
			Map<Long, GroupLink> oldGroupLinkMap) {
		Collection<GroupLink> newGroupLinks = new ArrayList<GroupLink>();
		for (Long commanderId : newGroupLinkMap.keySet()) {
			// An input channel with no stored link is new, and the helper's object is stored as it
			// is.
			if (!oldGroupLinkMap.containsKey(commanderId)) {
				newGroupLinks.add(newGroupLinkMap.get(commanderId));
			}
		}
		return newGroupLinks;
	}

	private Collection<GroupLink> getDeletedGroupLinks(Map<Long, GroupLink> newGroupLinkMap,
			Map<Long, GroupLink> oldGroupLinkMap) {
		Collection<GroupLink> deletedGroupLinks = new ArrayList<GroupLink>();
		for (Long commanderId : oldGroupLinkMap.keySet()) {
			// A stored link whose input channel no longer has a rebuilt link is deleted.
			if (!newGroupLinkMap.containsKey(commanderId)) {
				deletedGroupLinks.add(oldGroupLinkMap.get(commanderId));
			}
		}
		return deletedGroupLinks;
	}

	/**
	 * Equal only when output and input channel ids are equal, the link counts match, and every new
	 * link has a counterpart among the old ones according to sameLink.
	 */
	private boolean sameGroupLink(GroupLink groupLink, GroupLink oldGroupLink) {
		boolean equals = Objects.equals(groupLink.getOutputChannelIds(), oldGroupLink.getOutputChannelIds())
				&& Objects.equals(groupLink.getInputChannelIds(), oldGroupLink.getInputChannelIds());
		// A differing count returns false at once, without scanning the links.
		if(groupLink.getLinks().size() != oldGroupLink.getLinks().size()) {
			return false;
		}
		for (Link l : groupLink.getLinks()) {
			if (!linkExistIn(l,oldGroupLink.getLinks())) {
				equals = false;
				break;
			} 
		}
		return equals;
	}

	private boolean linkExistIn(Link newLink, Collection<Link> oldLinks) {
		for (Link oldLink : oldLinks) {
			if (sameLink(newLink, oldLink)) {
				return true;
			}
		}
		return false;
	}

	private boolean sameLink(Link newLink, Link oldLink) {
		// Links match only when their datapoints and both group addresses are equal under
		// Objects.equals, so two nulls count as equal.
		boolean equals = Objects.equals(newLink.getAllDatapoints(), oldLink.getAllDatapoints());
		equals &= Objects.equals(newLink.getInputGroupAddress(), oldLink.getInputGroupAddress());
		equals &= Objects.equals(newLink.getOutputGroupAddress(), oldLink.getOutputGroupAddress());
		return equals;
	}

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO dao) {
		// Only the instance being unbound is cleared, so a replacement already bound stays in
		// place; the other unbind methods follow the same rule.
		if (linkDao == dao) {
			this.linkDao = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			this.channelDao = null;
		}
	}

	protected void bindLinkRequestUtils(LinkRequestUtils linkRequestUtils) {
		this.linkRequestUtils = linkRequestUtils;
	}

	protected void unbindLinkRequestUtils(LinkRequestUtils utils) {
		if (linkRequestUtils == utils) {
			this.linkRequestUtils = null;
		}
	}
	
	protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
		this.groupLinkHelper = groupLinkHelper;
	}

	protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
		if (groupLinkHelper == helper) {
			this.groupLinkHelper = null;
		}
	}

}
