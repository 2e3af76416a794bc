/*
 * Keeps the Installer configurable down to the single node of the installer last stored. store
 * deletes every node whose name differs from the new installer's and then writes it, and
 * getDefaultInstaller reads back the first node in name order. add and update validate the
 * installer and give it an id when it has none. update reuses the stored installer's id so that it
 * replaces the same node. The persistence service comes in through the constructor.
 */
package com.welvera.knxng.services.installation.impl.util.impl;

import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.knxng.services.installation.exception.InstallerException;
import com.welvera.knxng.services.installation.exception.InstallerNotFoundException;
import com.welvera.knxng.services.installation.exception.InstallerValidationException;
import com.welvera.knxng.services.installation.impl.util.ConfigurationInstallerHandler;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Keeps the default installer in the configurable "Installer" through the persistence service,
 * as the node named by its id. The configurable holds that one installer only.
 */
public class ConfigurationInstallerHandlerImpl implements ConfigurationInstallerHandler {

	private final PersistenceService persistenceService;

	public ConfigurationInstallerHandlerImpl(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Override
	public Installer getDefaultInstaller() throws InstallerException {
		final Map<String, Map<String, Object>> entities = readAll();
		if (entities.isEmpty()) {
			return null;
		}
		final Installer installer = new Installer();
		try {
			// When several nodes exist, the name ordering of readAll makes the lowest node name
			// the one returned.
			installer.fromMap(entities.values().iterator().next());
		} catch (PersistenceException e) {
			throw new InstallerException("the stored installer is not valid", e);
		}
		return installer;
	}

	@Override
	public void add(Installer installer) throws InstallerException {
		validate(installer);
		if (installer.getId() == null) {
			// The UUID's high 64 bits with the sign bit masked off give a random non-negative long
			// id.
			installer.setId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		}
		store(installer);
	}

	@Override
	public void update(Installer installer) throws InstallerException {
		validate(installer);
		if (installer.getId() == null) {
			final Installer stored = getDefaultInstaller();
			// Without a stored installer, a fresh random id is made as in add.
			installer.setId(stored != null ? stored.getId() : UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		}
		store(installer);
	}

	@Override
	public void delete(Installer installer) throws InstallerException {
		if (installer == null) {
			throw new InstallerNotFoundException("The Installer is null");
		}
		try {
			persistenceService.deleteEntity(Installer.CONFIGURABLE_TYPE, installer.getNodeName());
		} catch (PersistenceException e) {
			throw new InstallerException("the installer can not be removed from the configuration", e);
		}
	}

	/**
	 * Stores the installer in place of the stored one, whatever its id.
	 */
	private void store(Installer installer) throws InstallerException {
		try {
			// Stored nodes under any other name are deleted first, and the installer's own node is
			// left for addOrUpdateEntity to overwrite. A new id therefore replaces the old node
			// instead of adding a second one.
			for (String nodeName : readAll().keySet()) {
				if (!nodeName.equals(installer.getNodeName())) {
					persistenceService.deleteEntity(Installer.CONFIGURABLE_TYPE, nodeName);
				}
			}
			persistenceService.addOrUpdateEntity(installer);
		} catch (PersistenceException e) {
			throw new InstallerException("the installer can not be stored in the configuration", e);
		}
	}

	/**
	 * @return the stored installers by node name, in the order of their names
	 */
	private Map<String, Map<String, Object>> readAll() throws InstallerException {
		try {
			// The TreeMap copy fixes the order by node name, so getDefaultInstaller picks the same
			// node on every call. Any runtime failure of the read becomes an InstallerException.
			return new TreeMap<String, Map<String, Object>>(persistenceService.getAllEntities(Installer.CONFIGURABLE_TYPE));
		} catch (RuntimeException e) {
			throw new InstallerException("the installer can not be read from the configuration", e);
		}
	}

	private static void validate(Installer installer) throws InstallerException {
		if (installer == null) {
			throw new InstallerNotFoundException("The Installer is null");
		}
		// A name of only whitespace counts as missing, so "  " is rejected just like null or "".
		if (installer.getName() == null || installer.getName().trim().isEmpty()) {
			throw new InstallerValidationException("The Installer has no name");
		}
	}
}
