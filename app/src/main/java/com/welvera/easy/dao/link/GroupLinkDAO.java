package com.welvera.easy.dao.link;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Access to the group links of the installation: a cache in memory mirrored to persistence, with
 * the events sent when links are added, updated or removed.
 */
public interface GroupLinkDAO {

	void loadFromPersistence();

	/**
	 * Creates, persists and caches a group link between the given channels.
	 */
	GroupLink createGroupLink(List<Long> inputs, List<Long> outputs) throws DAOException;

	GroupLink create(GroupLink groupLink) throws DAOException;

	/**
	 * @return the group links matching the filters
	 */
	List<GroupLink> find(Map<String, Object> filters);

	GroupLink findById(Long id);

	/**
	 * @return every cached group link
	 */
	List<GroupLink> findAll();

	GroupLink update(GroupLink groupLink) throws DAOException;

	void update(Collection<GroupLink> groupLinks) throws DAOException;

	void updateWithoutNotification(GroupLink groupLink) throws DAOException;

	/**
	 * Posts an update event for all the group links.
	 */
	void sendEvent();

	void delete(String id) throws DAOException;

	void delete(GroupLink groupLink) throws DAOException;

	void deleteWithoutNotification(String id) throws DAOException;

	void deleteAll() throws DAOException;

	/**
	 * @return the links of every cached group link
	 */
	Collection<Link> getAllLinks();

	/**
	 * @return the group link holding the link, or null
	 */
	GroupLink getGroupLink(Link link) throws DAOException;
}
