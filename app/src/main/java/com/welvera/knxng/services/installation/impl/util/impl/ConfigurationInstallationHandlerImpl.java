/*
 * Reads and writes installations as nodes of the Installation.CONFIGURABLE_TYPE configurable
 * through the bound persistence service. Reads rebuild each Installation from its property map
 * with fromMap, and getCurrent scans the whole set that getAll returns. add and update pass the
 * whole installation to addOrUpdateEntity, while delete and updateModificationDate address its
 * node by getNodeName. A null installation or id is rejected with InstallationNotFoundException
 * before any persistence call. Persistence failures are rethrown as InstallationException naming
 * the installation id.
 */
package com.welvera.knxng.services.installation.impl.util.impl;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.impl.util.ConfigurationInstallationHandler;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the installations in the configurable "Installations" through the persistence service,
 * one node per installation named by its id.
 */
@Component
@Service(ConfigurationInstallationHandler.class)
public class ConfigurationInstallationHandlerImpl implements ConfigurationInstallationHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private PersistenceService configTreePersistenceService;

	@Override
	public Installation getCurrent() throws InstallationException {
		// The first installation flagged current in the map's iteration order wins. With several
		// flagged, which one that is depends on the ConcurrentHashMap's order.
		for (Installation installation : getAll().values()) {
			if (installation.isCurrent()) {
				return installation;
			}
		}
		return null;
	}

	@Override
	public Map<Long, Installation> getAll() throws InstallationException {
		// A new map is built on each call, so callers may change it without touching the stored
		// nodes or other callers' maps.
		final Map<Long, Installation> installations = new ConcurrentHashMap<Long, Installation>();
		final Map<String, Map<String, Object>> entities;
		try {
			entities = configTreePersistenceService.getAllEntities(Installation.CONFIGURABLE_TYPE);
		} catch (RuntimeException e) {
			throw new InstallationException("the installations can not be read from the configuration", e);
		}
		for (Map.Entry<String, Map<String, Object>> entity : entities.entrySet()) {
			try {
				final Installation installation = toInstallation(entity.getValue());
				// The map is keyed by the id read from the node's properties, not by the node
				// name. Two nodes carrying the same id leave only the one read last.
				installations.put(installation.getId(), installation);
			} catch (PersistenceException e) {
				// one broken node does not hide the other installations
				logger.error("the stored installation {} is not valid, it is skipped", entity.getKey(), e);
			}
		}
		return installations;
	}

	@Override
	public Installation findById(String installationId) throws InstallationException {
		if (installationId == null) {
			throw new InstallationNotFoundException("FindById : ID is null");
		}
		try {
			// The returned map goes from node name to properties, so the installation's own entry
			// is picked out by its id. An id with no entry gives null rather than an exception.
			final Map<String, Map<String, Object>> entity = configTreePersistenceService.getEntity(
					Installation.CONFIGURABLE_TYPE, installationId);
			final Map<String, Object> properties = entity.get(installationId);
			return properties == null ? null : toInstallation(properties);
		} catch (PersistenceException e) {
			throw new InstallationException("the installation " + installationId + " can not be read from the configuration", e);
		}
	}

	@Override
	public void add(Installation installation) throws InstallationException {
		// add and update both go through addOrUpdateEntity, so neither checks here whether the id
		// is already stored.
		store(installation);
	}

	@Override
	public void update(Installation installation) throws InstallationException {
		store(installation);
	}

	@Override
	public void delete(Installation installation) throws InstallationException {
		checkInstallation(installation);
		try {
			configTreePersistenceService.deleteEntity(Installation.CONFIGURABLE_TYPE, installation.getNodeName());
		} catch (PersistenceException e) {
			throw new InstallationException("the installation " + installation.getId() + " can not be removed from the configuration", e);
		}
	}

	@Override
	public void updateModificationDate(Installation installation) throws InstallationException {
		checkInstallation(installation);
		// The same DateTime goes into the object and, as its ISO text, into the ModificationDate
		// property, so the two agree.
		final DateTime date = DateTime.now();
		installation.setModificationDate(date);
		try {
			// Only this one property is written. Other fields changed on the object since it was
			// last stored are not persisted by this call.
			configTreePersistenceService.updateProperty(Installation.CONFIGURABLE_TYPE, installation.getNodeName(),
					"ModificationDate", date.toString());
		} catch (PersistenceException e) {
			throw new InstallationException("the modification date of the installation " + installation.getId()
					+ " can not be stored", e);
		}
	}

	private void store(Installation installation) throws InstallationException {
		checkInstallation(installation);
		try {
			configTreePersistenceService.addOrUpdateEntity(installation);
		} catch (PersistenceException e) {
			throw new InstallationException("the installation " + installation.getId() + " can not be stored in the configuration", e);
		}
	}

	/**
	 * This is shared by store, delete and updateModificationDate, so every write fails early on a
	 * null installation or id.
	 */
	private static void checkInstallation(Installation installation) throws InstallationNotFoundException {
		if (installation == null || installation.getId() == null) {
			throw new InstallationNotFoundException("The installation or its id is null");
		}
	}

	/**
	 * fromMap signals a broken node with PersistenceException. getAll logs and skips it, while
	 * findById wraps it.
	 */
	private static Installation toInstallation(Map<String, Object> properties) throws PersistenceException {
		final Installation installation = new Installation();
		installation.fromMap(properties);
		return installation;
	}

	protected void bindConfigTreePersistenceService(PersistenceService configTreePersistenceService) {
		this.configTreePersistenceService = configTreePersistenceService;
	}

	protected void unbindConfigTreePersistenceService(PersistenceService configTreePersistenceService) {
		// The reference is cleared only when the departing service is the bound one, so an unbind
		// arriving after a replacement bind keeps the new service.
		if (this.configTreePersistenceService == configTreePersistenceService) {
			this.configTreePersistenceService = null;
		}
	}
}
