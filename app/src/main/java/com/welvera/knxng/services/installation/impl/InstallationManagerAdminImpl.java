/*
 * Provides installation records through synchronized methods that delegate to the DAO, and records
 * whether the current installation's products were found on the bus. activate registers this
 * component as an event handler for three topics, and deactivate unregisters it. doHandleEvent
 * turns each topic into an InstallationStatusOnBus value that is read without locking. Copying an
 * installation first adds a new DAO record, then duplicates the original's archive files using
 * paths from the archive helper, after the file manager has rebuilt the archive when the original
 * is current.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.entity.InstallationStatusOnBus;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.impl.util.impl.ArchiveFileUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(InstallationManagerAdmin.class)
public class InstallationManagerAdminImpl extends AbstractAsyncEventHandler implements InstallationManagerAdmin {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * These are the only topics doHandleEvent acts on; any other topic reaching it is logged as an
	 * error.
	 */
	private static final String[] TOPICS_TO_SUBSCRIBE = new String[] { "productsFoundOnBus", "productsNotFoundOnBus", "productsinstallClean" };

	@Reference
	private InstallationDAO installationDAO;

	@Reference
	private InstallationFileManager installationFileManager;

	@Reference
	private ArchiveFileUtils archiveFileUtils;

	/**
	 * Kept so deactivate can unregister the handler; it is set back to null so a second deactivate
	 * does nothing.
	 */
	private ServiceRegistration serviceRegistration;

	/**
	 * Volatile so that a value written in doHandleEvent is visible to getCurrentInstallationOnBus,
	 * which reads it without the lock. It stays UNDEFINED until the first matching event arrives.
	 */
	private volatile InstallationStatusOnBus currentInstallationIsOnBus = InstallationStatusOnBus.UNDEFINED;

	@Activate
	protected void activate(BundleContext bc) {

		final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
		dict.put(EventConstants.EVENT_TOPIC, TOPICS_TO_SUBSCRIBE);
		serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	@Deactivate
	protected void deactivate() {
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}
	}

	/**
	 * Every DAO-facing method synchronizes on this instance, so two such calls never run at the
	 * same time.
	 */
	public synchronized Long addInstallation(Installation installation) throws InstallationException {
		return installationDAO.addInstallation(installation);
	}

	public synchronized Installation updateInstallation(Installation installation, boolean updateModificationDate) throws InstallationException {
		return installationDAO.updateInstallation(installation, updateModificationDate);
	}

	public synchronized void deleteInstallation(Installation installation) throws InstallationException {
		installationDAO.deleteInstallation(installation);
	}

	public synchronized void deleteInstallationById(Long id) throws InstallationException {
		installationDAO.deleteInstallation(installationDAO.getInstallationById(id));
	}

	@Override
	public synchronized List<Installation> getInstallations() {
		return installationDAO.getInstallations();
	}

	public synchronized Installation getInstallationById(Long id) throws InstallationNotFoundException {
		return installationDAO.getInstallationById(id);
	}

	/**
	 * A null id throws, while an id whose lookup returns null yields a null result and creates
	 * nothing.
	 */
	public synchronized Long copyInstallationById(Long id) throws InstallationException {
		if (id == null) {
			throw new InstallationNotFoundException("CopyInstallationById : ID is null");
		}

		Long returnId = null;
		final Installation origin = installationDAO.getInstallationById(id);
		if (origin != null) {
			// The copy takes the original's data, but its creation and modification dates are both
			// set to the same current instant.
			final Installation copy = new Installation(origin);
			final DateTime date = DateTime.now();
			copy.setCreationDate(date);
			copy.setModificationDate(date);
			installationDAO.addInstallation(copy);
			// The archives are copied after addInstallation, and copy.getId() is read afterwards,
			// so the DAO must have set the new id on the copy for its archive paths to be correct.
			copyArchive(origin, copy);
			returnId = copy.getId();
		}
		return returnId;
	}

	/**
	 * The copy holds the original's content: its archive files, the archive saved first when the
	 * original is the current installation.
	 */
	private void copyArchive(Installation origin, Installation copy) throws InstallationException {
		// A current installation's archive is rebuilt first, so the copy reflects the live
		// configuration and not an older saved file.
		if (origin.isCurrent()) {
			installationFileManager.createZipFile(origin);
		}
		try {
			// Each of .txa and .txh is copied only if the original has it. Files.copy without
			// options throws if the target already exists, which surfaces as an
			// InstallationException while the DAO record added earlier stays.
			for (String extension : new String[] { ".txa", ".txh" }) {
				final Path stored = Paths.get(archiveFileUtils.getInstallationPath(origin, extension));
				if (Files.isRegularFile(stored)) {
					Files.copy(stored, Paths.get(archiveFileUtils.getInstallationPath(copy, extension)));
				}
			}
		} catch (IOException e) {
			throw new InstallationException("the archive of installation " + origin.getId() + " can not be copied", e);
		}
	}

	public synchronized Long getCurrentInstallationId() {
		// Returns null when there is no current installation; otherwise the DAO is asked twice,
		// once for the null check and once for the id.
		return installationDAO.getCurrentInstallation() != null ? installationDAO.getCurrentInstallation().getId() : null;
	}

	public synchronized Installation getCurrentInstallation() {
		return installationDAO.getCurrentInstallation();
	}

	/**
	 * A null event is ignored, and each known topic simply overwrites the previous status.
	 */
	public void doHandleEvent(Event event) {
		if (event != null) {
			if ("productsFoundOnBus".equals(event.getTopic())) {
				currentInstallationIsOnBus = InstallationStatusOnBus.ON_BUS;
			} else if ("productsNotFoundOnBus".equals(event.getTopic())) {
				currentInstallationIsOnBus = InstallationStatusOnBus.NOT_ON_BUS;
			} else if ("productsinstallClean".equals(event.getTopic())) {
				currentInstallationIsOnBus = InstallationStatusOnBus.UNDEFINED;
			} else {
				logger.error("no action is defined for topic {}", event.getTopic());
			}
		}

	}

	@Override
	public synchronized String addInstallationFromArchiveFile(InstallationArchive installationArchive) throws InstallationException {
		return installationDAO.addInstallationFromArchiveFile(installationArchive);
	}

	/**
	 * Not synchronized, so reading the status never waits for a DAO call that holds the lock.
	 */
	public InstallationStatusOnBus getCurrentInstallationOnBus() {
		return currentInstallationIsOnBus;
	}

	protected void bindInstallationDAO(InstallationDAO installationDAO) {
		this.installationDAO = installationDAO;
	}

	/**
	 * The field is cleared only when the departing reference is the one held, keeping any
	 * replacement already bound.
	 */
	protected void unbindInstallationDAO(InstallationDAO installationDAO) {
		if (this.installationDAO == installationDAO) {
			this.installationDAO = null;
		}
	}

	protected void bindInstallationFileManager(InstallationFileManager installationFileManager) {
		this.installationFileManager = installationFileManager;
	}

	protected void unbindInstallationFileManager(InstallationFileManager installationFileManager) {
		if (this.installationFileManager == installationFileManager) {
			this.installationFileManager = null;
		}
	}

	protected void bindArchiveFileUtils(ArchiveFileUtils archiveFileUtils) {
		this.archiveFileUtils = archiveFileUtils;
	}

	protected void unbindArchiveFileUtils(ArchiveFileUtils archiveFileUtils) {
		if (this.archiveFileUtils == archiveFileUtils) {
			this.archiveFileUtils = null;
		}
	}
}
