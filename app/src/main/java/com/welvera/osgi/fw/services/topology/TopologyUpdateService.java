package com.welvera.osgi.fw.services.topology;

import com.welvera.osgi.fw.services.topology.exception.TopologyException;

import java.util.List;

/**
 * A component whose entities stand in locations and follow the changes of the locations tree.
 */
public interface TopologyUpdateService {

	/**
	 * The locations have been changed (renamed or moved).
	 * 
	 * @param listId
	 *            the ids of the changed locations.
	 * @throws TopologyException
	 *             when the entities cannot follow.
	 */
	void update(List<String> listId) throws TopologyException;

	/**
	 * The locations have been removed.
	 * 
	 * @param listId
	 *            the ids of the removed locations.
	 * @throws TopologyException
	 *             when the entities cannot follow.
	 */
	void remove(List<String> listId) throws TopologyException;
}
