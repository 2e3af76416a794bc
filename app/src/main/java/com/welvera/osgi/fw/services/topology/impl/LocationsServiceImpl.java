/*
 * Holds the locations tree in an insertion-ordered map keyed by id, which activate loads from the
 * JSON file. activate must run before any other method, since it sets the file and puts the root
 * in place. Every read and change of the map happens under the instance lock. A change first
 * updates the map, then writes the whole tree to a temporary file that is moved over the stored
 * one, and puts the map back as it was if that write fails. Events and TopologyUpdateService calls
 * run only after a successful write and outside the lock.
 */
package com.welvera.osgi.fw.services.topology.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.services.topology.TopologyUpdateService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.topology.exception.TopologyExceptionCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the locations tree in a JSON file under the runtime's data folder (framework property
 * "knxbox.data.dir", "data" by default). The tree always holds its root, whose name is the
 * translation key {@link #ROOT_NAME}. Each change of the tree is posted on
 * {@link #TOPOLOGY_UPDATED_TOPIC}, and removed locations are passed to every
 * {@link TopologyUpdateService}, which moves what stood in them to the root.
 */
@Component(immediate = true)
@Service(value = LocationsService.class)
public class LocationsServiceImpl implements LocationsService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Topic posted after each change of the tree. */
	public static final String TOPOLOGY_UPDATED_TOPIC = "com/welvera/osgi/fw/services/topology/UPDATED";

	/** Name of the root location: a translation key. */
	public static final String ROOT_NAME = "topology.location.root";

	/** Parent id of the root location. */
	private static final Long ROOT_PARENT_ID = Long.valueOf(-1L);

	/** Framework property naming the runtime's data folder. */
	private static final String DATA_DIR_PROPERTY = "knxbox.data.dir";

	/**
	 * Used when the property is missing or empty; as a relative path it resolves against the
	 * process's working directory.
	 */
	private static final String DEFAULT_DATA_DIR = "data";

	/**
	 * With the default folder the tree lives in data/topology/locations.json, and the temporary
	 * file of save sits beside it.
	 */
	private static final String LOCATIONS_FILE = "topology" + File.separator + "locations.json";

	@Reference
	private EventAdmin eventAdmin;

	/**
	 * A copy-on-write list, so resetLocationsTree can walk it outside the lock while services are
	 * bound or unbound; listeners are told in bind order.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindTopologyUpdateService",
			unbind = "unbindTopologyUpdateService", referenceInterface = TopologyUpdateService.class,
			policy = ReferencePolicy.DYNAMIC)
	private List<TopologyUpdateService> topologyUpdateServices = new CopyOnWriteArrayList<TopologyUpdateService>();

	/**
	 * Reads and writes the tree as a pretty-printed JSON array of objects with the Location fields
	 * id, name and parentId.
	 */
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private File locationsFile;

	/** The tree by id, each parent before its children. */
	private final Map<Long, Location> locations = new LinkedHashMap<Long, Location>();

	@Activate
	protected void activate(BundleContext bundleContext) {
		String dataDir = bundleContext.getProperty(DATA_DIR_PROPERTY);
		if (dataDir == null || dataDir.isEmpty()) {
			dataDir = DEFAULT_DATA_DIR;
		}
		// For example, a data folder /var/box gives /var/box/topology/locations.json.
		locationsFile = new File(dataDir, LOCATIONS_FILE);
		synchronized (this) {
			// load fills the map that every synchronized method reads, so it takes the same lock.
			load();
		}
	}

	@Override
	public synchronized List<Location> getLocations() {
		// Returns a copy in map order, so callers can neither change the tree nor see later
		// changes.
		return new ArrayList<Location>(locations.values());
	}

	@Override
	public synchronized Location getLocation(Long id) throws TopologyException {
		// A null id is reported as LOCATION_NOT_FOUND instead of being looked up.
		Location location = id == null ? null : locations.get(id);
		if (location == null) {
			throw new TopologyException("no location with id " + id, TopologyExceptionCode.LOCATION_NOT_FOUND);
		}
		return location;
	}

	@Override
	public synchronized List<Location> getLocationPath(Long id) throws TopologyException {
		List<Location> path = new ArrayList<Location>();
		Location location = getLocation(id);
		path.add(location);
		// The tree is kept without cycles, so this climbs to the root; the bound guards a broken
		// file.
		while (!ROOT_PARENT_ID.equals(location.getParentId()) && path.size() <= locations.size()) {
			// Throws LOCATION_NOT_FOUND when a parent id is missing from the map.
			location = getLocation(location.getParentId());
			path.add(location);
		}
		// Room 3 (parent 2), zone 2 (parent 1) and root 1 (parent -1) give [3, 2, 1]; reversed,
		// the root comes first: [1, 2, 3].
		Collections.reverse(path);
		return path;
	}

	@Override
	public Location getOrCreateLocation(List<String> locationNamePath) throws TopologyException {
		Location location;
		// Ids added by this call: they decide whether to save and post, and are removed again if
		// the save fails.
		List<Long> createdIds = new ArrayList<Long>();
		synchronized (this) {
			// load and resetLocationsTree keep the root in the map, so after activation this is
			// never null.
			location = locations.get(TopologyConstants.ROOT_ID);
			if (locationNamePath != null) {
				boolean first = true;
				for (String name : locationNamePath) {
					if (name == null || name.isEmpty()) {
						continue;
					}
					// Only the first non-empty name is compared with the root's name: [ROOT_NAME,
					// "Floor 1"] and ["Floor 1"] give the same location, while a later name equal
					// to ROOT_NAME becomes a child.
					if (first && name.equals(location.getName())) {
						// The path starts with the root itself.
						first = false;
						continue;
					}
					first = false;
					Location child = findChild(location.getId(), name);
					if (child == null) {
						// A new location is appended after its parent, so created locations follow
						// their parents in map order.
						child = new Location(nextId(), name, location.getId());
						locations.put(child.getId(), child);
						createdIds.add(child.getId());
					}
					location = child;
				}
			}
			if (!createdIds.isEmpty()) {
				try {
					save();
				} catch (TopologyException e) {
					// The tree in memory stays as stored.
					for (Long id : createdIds) {
						// The call only added entries, so removing them puts the map back as
						// stored.
						locations.remove(id);
					}
					throw e;
				}
			}
		}
		if (!createdIds.isEmpty()) {
			// Posted after the lock is released, and only when the stored tree changed.
			postUpdatedEvent();
		}
		// A null path, an empty path or a path of empty names only gives the root.
		return location;
	}

	@Override
	public void resetLocationsTree() {
		// Kept as strings because TopologyUpdateService.remove takes strings; collected before the
		// map is cleared.
		List<String> removedIds = new ArrayList<String>();
		synchronized (this) {
			for (Long id : locations.keySet()) {
				if (!TopologyConstants.ROOT_ID.equals(id)) {
					removedIds.add(id.toString());
				}
			}
			Location root = locations.get(TopologyConstants.ROOT_ID);
			// A copy kept to restore the map, in its former order, if the save fails.
			Map<Long, Location> previous = new LinkedHashMap<Long, Location>(locations);
			locations.clear();
			locations.put(root.getId(), root);
			try {
				save();
			} catch (TopologyException e) {
				// The failure is logged rather than thrown, and no listener or event sees the
				// reset that did not happen.
				logger.error("LocationsService: the reset locations tree could not be stored", e);
				// The tree in memory stays as stored.
				locations.clear();
				locations.putAll(previous);
				return;
			}
		}
		if (!removedIds.isEmpty()) {
			for (TopologyUpdateService topologyUpdateService : topologyUpdateServices) {
				try {
					// A failing listener is logged, and the next ones are still told.
					topologyUpdateService.remove(removedIds);
				} catch (TopologyException e) {
					logger.error("LocationsService: " + topologyUpdateService.getClass().getName()
							+ " failed to follow the removal of locations " + removedIds, e);
				}
			}
		}
		// Posted even when only the root existed and nothing was removed.
		postUpdatedEvent();
	}

	private Location findChild(Long parentId, String name) {
		for (Location location : locations.values()) {
			// An exact, case-sensitive match; the first one in map order wins.
			if (parentId.equals(location.getParentId()) && name.equals(location.getName())) {
				return location;
			}
		}
		return null;
	}

	private Long nextId() {
		// Starting from ROOT_ID makes the first new id 2, and ids {1, 2, 5} give 6. After a reset,
		// ids restart at 2, so a removed id can be given to a new location.
		long max = TopologyConstants.ROOT_ID.longValue();
		for (Long id : locations.keySet()) {
			max = Math.max(max, id.longValue());
		}
		return Long.valueOf(max + 1);
	}

	/**
	 * Reads the tree from its file; a missing or unreadable file gives a tree holding only the
	 * root.
	 */
	private void load() {
		locations.clear();
		if (locationsFile.isFile()) {
			// An anonymous TypeToken subclass keeps the generic List<Location> type for Gson.
			Type listType = new TypeToken<List<Location>>() {
			}.getType();
			try (Reader reader = new InputStreamReader(Files.newInputStream(locationsFile.toPath()), StandardCharsets.UTF_8)) {
				List<Location> stored = gson.fromJson(reader, listType);
				if (stored != null) {
					for (Location location : stored) {
						// Entries without an id are dropped; for a duplicate id, the later entry
						// replaces the earlier one but keeps its place.
						if (location != null && location.getId() != null) {
							locations.put(location.getId(), location);
						}
					}
				}
			} catch (IOException | JsonParseException e) {
				logger.error("LocationsService: cannot read the locations tree from " + locationsFile.getAbsolutePath()
						+ ", starting from the root alone", e);
				// Drops whatever a partly read file gave.
				locations.clear();
			}
		}
		if (!locations.containsKey(TopologyConstants.ROOT_ID)) {
			Map<Long, Location> others = new HashMap<Long, Location>(locations);
			locations.clear();
			// The root is put back first, with ROOT_NAME and parent -1, and the stored locations
			// follow it.
			locations.put(TopologyConstants.ROOT_ID, new Location(TopologyConstants.ROOT_ID, ROOT_NAME, ROOT_PARENT_ID));
			locations.putAll(others);
		}
	}

	private void save() throws TopologyException {
		File folder = locationsFile.getParentFile();
		// The temporary file is in the same folder, so the move stays on one file system.
		File tempFile = new File(folder, locationsFile.getName() + ".tmp");
		try {
			Files.createDirectories(folder.toPath());
			try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tempFile.toPath()), StandardCharsets.UTF_8)) {
				gson.toJson(new ArrayList<Location>(locations.values()), writer);
			}
			// Replaced in one move, so a failed write leaves the former file whole.
			Files.move(tempFile.toPath(), locationsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Callers catch this to roll the map back.
			throw new TopologyException("cannot write the locations tree to " + locationsFile.getAbsolutePath(), e,
					TopologyExceptionCode.PERSISTENCE_ERROR);
		}
	}

	private void postUpdatedEvent() {
		// Read once into a local, since unbindEventAdmin can set the field to null between the
		// check and the call.
		EventAdmin admin = eventAdmin;
		if (admin != null) {
			// postEvent delivers asynchronously; the event carries no properties, only the topic.
			admin.postEvent(new Event(TOPOLOGY_UPDATED_TOPIC, new HashMap<String, Object>()));
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Only the bound instance is cleared, so unbinding a replaced service does not drop a
		// newer one.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindTopologyUpdateService(TopologyUpdateService topologyUpdateService) {
		topologyUpdateServices.add(topologyUpdateService);
	}

	protected void unbindTopologyUpdateService(TopologyUpdateService topologyUpdateService) {
		topologyUpdateServices.remove(topologyUpdateService);
	}
}
