/*
 * Keeps a single default installer in memory, backed by a configuration-tree persistence handler
 * built at activation, and announces each add, update and delete through EventAdmin. activate
 * loads the stored default once, and from then on the cached field drives the guards: add requires
 * that none is set, and update requires that one is. The mutating methods and the getter are
 * synchronized on the instance, so checking the cached field and the persistence call that follows
 * cannot interleave with another of these methods. Each event is posted asynchronously, and only
 * after the handler call has returned without throwing.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.knxng.services.installation.constants.InstallationManagerEvent;
import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.knxng.services.installation.exception.InstallerAlreadySettedException;
import com.welvera.knxng.services.installation.exception.InstallerException;
import com.welvera.knxng.services.installation.exception.InstallerNotFoundException;
import com.welvera.knxng.services.installation.exception.InstallerNotSettedException;
import com.welvera.knxng.services.installation.impl.util.ConfigurationInstallerHandler;
import com.welvera.knxng.services.installation.impl.util.impl.ConfigurationInstallerHandlerImpl;
import com.welvera.osgi.fw.persistence.service.PersistenceService;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class InstallerManagerImpl implements InstallerManager {

	private ConfigurationInstallerHandler installHandler;

	@Reference
	PersistenceService configTreePersistenceService;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin ea;

	private Installer defaultInstaller;

	@Activate
	public void activate() {
		// The handler is built here rather than in a field initializer because the persistence
		// reference is injected before activation, so it receives the service instance bound at
		// this point.
		installHandler = new ConfigurationInstallerHandlerImpl(configTreePersistenceService);
		try {
			defaultInstaller = installHandler.getDefaultInstaller();
		} catch (InstallerException e) {
			// A failed load leaves defaultInstaller null, so a later addDefaultInstaller is
			// accepted instead of being rejected as already set.
			logger.warn("Activate: Could not retrieve default installer.", e);
		}
	}

	public synchronized Long addDefaultInstaller(Installer installer) throws InstallerException {
		if (defaultInstaller != null) {
			throw new InstallerAlreadySettedException("Default Installer already setted");
		}

		validateInstaller(installer);

		// The installer is persisted before the cache is set and the event is posted, so if the
		// handler throws, the cache stays null and nothing is posted.
		installHandler.add(installer);
		defaultInstaller = installer;

		ea.postEvent(createEvent(InstallationManagerEvent.ADDED, defaultInstaller.getId()));

		return defaultInstaller.getId();
	}

	public synchronized Installer updateDefaultInstaller(Installer installer) throws InstallerException {
		if (defaultInstaller == null) {
			throw new InstallerNotSettedException("Default Installer not setted");
		}

		validateInstaller(installer);

		installHandler.update(installer);
		defaultInstaller = installer;

		// The event id comes from the new installer object, which replaces the cached one whether
		// or not the two ids match.
		ea.postEvent(createEvent(InstallationManagerEvent.MODIFIED, defaultInstaller.getId()));

		return defaultInstaller;
	}

	public synchronized void deleteDefaultInstaller() throws InstallerException {
		if (defaultInstaller != null) {

			// The id is captured first because the event is built after the cache has become null;
			// when nothing is set, the method does nothing and posts no event.
			final Long id = defaultInstaller.getId();
			installHandler.delete(defaultInstaller);
			defaultInstaller = null;

			ea.postEvent(createEvent(InstallationManagerEvent.DELETED, id));
		}
	}

	@Override
	public synchronized Installer getDefaultInstaller() {
		return defaultInstaller;
	}

	/**
	 * Create the event
	 *
	 * @param eventType
	 *            installationManagerEvent types
	 * @param installerId
	 *            the id of the installer concerned
	 * @return Event raised
	 */
	private Event createEvent(InstallationManagerEvent eventType, Long installerId) {
		Map<String, String> properties = new HashMap<>();
		properties.put("message", "id : " + installerId);
		// For ADDED the topic ends in the enum's string form, as in .../InstallerEvent/ADDED, with
		// a message such as "id : 7".
		return new Event("com/welvera/knxng/services/installation/InstallerEvent/" + eventType, properties);
	}

	private void validateInstaller(Installer installer) throws InstallerException {
		if (installer == null) {
			throw new InstallerNotFoundException("The Installer is null");
		}
	}

	/**
	 * Field configTreePersistenceService of type PersistenceService
	 * PersistenceService Bind method
	 *
	 * @param configTreePersistenceService
	 *            of type PersistenceService
	 */
	protected void bindConfigTreePersistenceService(PersistenceService configTreePersistenceService) {
		this.configTreePersistenceService = configTreePersistenceService;
	}

	/**
	 * Field configTreePersistenceService of type PersistenceService
	 * PersistenceService Unbind method
	 *
	 * @param configTreePersistenceService
	 *            of type PersistenceService
	 */
	protected void unbindConfigTreePersistenceService(PersistenceService configTreePersistenceService) {
		if (this.configTreePersistenceService == configTreePersistenceService) {
			this.configTreePersistenceService = null;
		}
	}

	/**
	 * Field ea of type {@link EventAdmin} EventAdmin Bind method
	 *
	 * @param ea
	 *            of type EventAdmin
	 */
	protected void bindEa(EventAdmin ea) {
		this.ea = ea;
	}

	/**
	 * Field ea of type {@link EventAdmin} EventAdmin Unbind method
	 *
	 * @param ea
	 *            of type EventAdmin
	 */
	protected void unbindEa(EventAdmin ea) {
		if (this.ea == ea) {
			this.ea = null;
		}
	}

}
