package com.welvera.osgi.fw.services.topology;

import com.welvera.osgi.fw.services.topology.exception.TopologyException;

import java.util.List;

/**
 * The locations tree of the installation: a root location (id {@link TopologyConstants#ROOT_ID})
 * and the zones and rooms below it.
 */
public interface LocationsService {

	/**
	 * @return every location of the tree, each parent before its children.
	 */
	List<Location> getLocations();

	/**
	 * @param id
	 *            the id of the location.
	 * @return the location.
	 * @throws TopologyException
	 *             when there is no location with that id.
	 */
	Location getLocation(Long id) throws TopologyException;

	/**
	 * @param id
	 *            the id of the location.
	 * @return the locations from the root down to the location itself.
	 * @throws TopologyException
	 *             when there is no location with that id.
	 */
	List<Location> getLocationPath(Long id) throws TopologyException;

	/**
	 * Finds the location at the end of a path of names, creating the locations of the path that
	 * are missing. The path starts below the root; a first name equal to the root's name stands
	 * for the root itself, and empty names are skipped, so an empty path gives the root.
	 * 
	 * @param locationNamePath
	 *            the names of the locations from the top down.
	 * @return the location at the end of the path.
	 * @throws TopologyException
	 *             when a created location cannot be stored.
	 */
	Location getOrCreateLocation(List<String> locationNamePath) throws TopologyException;

	/**
	 * Removes every location but the root. What stood in a removed location moves to the root.
	 */
	void resetLocationsTree();
}
