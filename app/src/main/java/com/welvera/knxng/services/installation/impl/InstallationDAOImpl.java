/*
 * Keeps an in-memory map of installations keyed by id, mirrored from
 * ConfigurationInstallationHandler, and tracks which one is current. Add, update and delete first
 * change the configuration or the map, then post an EventAdmin event. Open and close run under one
 * lock: each lifecycle step is passed to the switcher and then posted as an event, and the archive
 * is imported on open or zipped on close. Activation loads the list, then the current
 * installation, and only then registers this object as event handler and platform listener. The
 * current installation is closed on power-down events, when the platform stops, and on
 * deactivation.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallationSwitcher;
import com.welvera.knxng.services.installation.constants.InstallationManagerConstants;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationExistException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.knxng.services.installation.filter.ResourceFilterInstallation;
import com.welvera.knxng.services.installation.impl.util.ConfigurationInstallationHandler;
import com.welvera.knxng.services.installation.impl.util.impl.ArchiveFileUtils;
import com.welvera.osgi.fw.services.power.PowerEvents;
import com.welvera.osgi.fw.utils.file.FileUtils;
import com.welvera.osgi.fw.utils.validation.ValidationException;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Component Implements the InstallationDAO Service.
 * <p/>
 * This class is responsible to manage the different Installation configurations as well as the
 * installation archive files.<br/>
 * This class manages installation list requesting <code>ConfigurationInstallationHandler</code> service<br>
 * 
 */

@Component
@Service(InstallationDAO.class)
public class InstallationDAOImpl extends AbstractAsyncEventHandler implements InstallationDAO, PlatformStateListener {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Topic of the power-down event, built from a fixed prefix plus PowerEvents.DOWN;
	 * doHandleEvent compares incoming topics against this exact string.
	 */
	private static final String POWERDOWN_EVENT_TOPIC = "com/welvera/osgi/fw/services/powermanager/PowerEvent/"
			+ PowerEvents.DOWN;

	/**
	 * Passed as the EVENT_TOPIC property at registration, so the handler is subscribed to the
	 * power-down topic only.
	 */
	private static final String[] TOPICS_TO_SUBSCRIBE = new String[] { POWERDOWN_EVENT_TOPIC };

	@Reference
	private ConfigurationInstallationHandler	confManager;
	@Reference
	private EventAdmin							eventAdmin;
	@Reference
	private InstallationFileManager				installationFileManager;
	@Reference
	private InstallationSwitcher				switcher;
	@Reference
	private ArchiveFileUtils					archiveFileUtils;

	/**
	 * Cache of installations by id; the 10-entry limit is checked against its size. At activation
	 * and after a TXA import it is replaced by the map returned from confManager.getAll().
	 */
	private Map<Long, Installation>				installations				= new ConcurrentHashMap<Long, Installation>();
	/**
	 * Null when no installation is open. It is cleared only at the end of a successful close, so a
	 * non-null value after closeCurrentInstallation() means the close failed.
	 */
	private Installation						currentInstallation;

	private FileUtils							fileUtils					= new FileUtils();

	/**
	 * Registration handles, kept so unregisterEventService can remove exactly what activation
	 * registered.
	 */
	private ServiceRegistration					eventHandlerSR;
	private ServiceRegistration					pltEvtServiceRegistration;

	/**
	 * This method loads all installation entries from configuration and also loads information about
	 * which is the current opened installation. After loading it registers the event handler and
	 * platform state listener services.
	 */
	@Activate
	protected void activate(final BundleContext bc) {
		loadInstallations();
		loadCurrentInstallation();
		// Registration comes last, so power-down events and platform state changes cannot reach
		// closeCurrentInstallation before the list and the current installation are loaded.
		registerEventHandlerService(bc);
	}

	private void registerEventHandlerService(final BundleContext bc) {
		final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
		dict.put(EventConstants.EVENT_TOPIC, TOPICS_TO_SUBSCRIBE);
		// The component itself is the handler object, and the topic dictionary limits delivery to
		// the power-down topic.
		this.eventHandlerSR = bc.registerService(EventHandler.class.getName(), this, dict);
		// Registered with no properties, only so that stateChanged and getTimeout are called.
		this.pltEvtServiceRegistration = bc.registerService(PlatformStateListener.class.getName(), this, null);
	}

	/**
	 * Closes the current installation and unregisters the services registered on activation.
	 */
	@Deactivate
	protected void deactivate() {
		// Closing comes before unregistering, so the current installation is saved and its closing
		// events are sent while the component is still fully registered.
		closeCurrentInstallation();
		unregisterEventService();
	}

	private void unregisterEventService() {
		// The null checks and the reset to null let this run safely a second time without
		// unregistering twice.
		if (this.eventHandlerSR != null) {
			this.eventHandlerSR.unregister();
			this.eventHandlerSR = null;
		}
		if (this.pltEvtServiceRegistration != null) {
			this.pltEvtServiceRegistration.unregister();
			this.pltEvtServiceRegistration = null;
		}
	}

	/**
	 * Load the current installation from the configuration
	 */
	private void loadCurrentInstallation() {
		try {
			// On failure currentInstallation keeps its previous value, which is null at first
			// activation.
			this.currentInstallation = this.confManager.getCurrent();
		}
		catch (InstallationException e) {
			this.logger.error("Activate: Could not retrieve current installation.", e);
		}
	}

	private void loadInstallations() {
		try {
			// On failure the previous map stays in place (empty at first activation), and the loop
			// below runs over it.
			this.installations = this.confManager.getAll();
		}
		catch (InstallationException e) {
			this.logger.error("Activate: Could not retrieve the list of installations.", e);
		}

		// Each loaded name is sanitized in memory only; nothing is written back to the
		// configuration here.
		for (Installation installation : this.installations.values()) {
			try {
				installation.setName(this.fileUtils.sanitizeFileName(installation.getName()));
			}
			catch (ValidationException e) {
				// A name that fails sanitizing is replaced by the id as text, for example id 42
				// gives the name "42".
				installation.setName(String.valueOf(installation.getId()));
				this.logger.error("Installation name not valid {}", installation.getName(), e);
			}
		}

	}

	/**
	 * Rejects a null installation, an id already cached and a full list, in that order. It then
	 * stamps both dates with one timestamp, sanitizes the name, persists, caches and posts
	 * TOPIC_ADDED.
	 */
	@Override
	public Long addInstallation(Installation installation) throws InstallationException {
		if (installation == null) {
			throw new InstallationNotFoundException("CheckInstallationCanBeAdded : The Installation is null");
		}

		if (this.installations.containsKey(installation.getId())) {
			throw new InstallationExistException(
					"CheckInstallationCanBeAdded : Can't add existing Installation : " + installation.getId());
		}

		checkInstallationCanBeAdded();

		DateTime date = DateTime.now();
		installation.setCreationDate(date);
		installation.setModificationDate(date);
		installation.setName(this.fileUtils.sanitizeFileName(installation.getName()));

		// Persisting comes before the map put, so if confManager.add throws, the cache is left
		// unchanged.
		this.confManager.add(installation);

		this.installations.put(installation.getId(), installation);

		this.eventAdmin.postEvent(createEvent(InstallationManagerConstants.TOPIC_ADDED, installation.getId()));
		return installation.getId();
	}

	/**
	 * Check that the maximum number of 10 installations is not reached.
	 * 
	 * @throws InstallationException
	 *         if there are already 10 installations or more
	 */
	private void checkInstallationCanBeAdded() throws InstallationException {

		// The limit is reached at size 10: with 9 cached entries one more may be added, and with
		// 10 the add is rejected.
		if (this.installations.size() >= 10) {
			throw new InstallationValidationException(
					"CheckInstallationCanBeAdded : the number of installations exceeds 10");
		}
	}

	/**
	 * Builds a CRUD event whose properties are "message" (for example "id : 42") and "Id";
	 * postEvent delivers it asynchronously.
	 */
	private Event createEvent(String topic, Long installationId) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("message", "id : " + installationId);
		properties.put("Id", installationId);
		return new Event(topic, properties);
	}

	/**
	 * Requires an installation whose id is already cached. The modification date is optional:
	 * open() passes true and closeCurrentInstallation() passes false.
	 */
	@Override
	public Installation updateInstallation(Installation installation, boolean updateModificationDate)
			throws InstallationException {

		if (installation == null) {
			throw new InstallationNotFoundException("UpdateInstallation : The Installation is null");
		}

		if (!this.installations.containsKey(installation.getId())) {
			throw new InstallationNotFoundException(
					"UpdateInstallation : Can't update non existing installation : " + installation.getId());
		}

		// update modification date only if asked
		if (updateModificationDate) {
			this.confManager.updateModificationDate(installation);
		}

		// update current installation
		updateCurrentInstallation(installation);
		// The journal date is refreshed and the name sanitized on every update. The map entry is
		// then replaced by the given object before the configuration is updated.
		installation.updateJournalDate();
		installation.setName(this.fileUtils.sanitizeFileName(installation.getName()));
		this.installations.put(installation.getId(), installation);

		this.confManager.update(installation);

		this.eventAdmin.postEvent(createEvent(InstallationManagerConstants.TOPIC_MODIFIED, installation.getId()));
		return installation;
	}

	private void updateCurrentInstallation(Installation installation) {
		// This only promotes an installation to current. An installation with isCurrent false
		// never clears the field, which is why closeCurrentInstallation nulls it itself.
		if (installation.isCurrent()) {
			this.currentInstallation = installation;
		}
	}

	@Override
	public void deleteInstallation(Installation installation) throws InstallationException {

		if (installation == null) {
			throw new InstallationNotFoundException("DeleteInstallation : The Installation is null");
		}

		if (!this.installations.containsKey(installation.getId())) {
			throw new InstallationNotFoundException(
					"DeleteInstallation : Can't delete non existing installation : " + installation.getId());
		}

		// Deleting the current installation closes it first. closeCurrentInstallation logs its own
		// failures instead of throwing, so a non-null current afterwards is the only sign that the
		// close failed.
		if (installation.equals(this.currentInstallation)) {
			closeCurrentInstallation();
			if (this.currentInstallation != null) {
				throw new InstallationException(
						"DeleteInstallation : Can't close current installation : " + installation.getId());
			}
		}

		// Order is configuration, then cache, then archive data. CLEARED is sent only when clear
		// reports true, while TOPIC_DELETED is posted in every case that gets here.
		this.confManager.delete(installation);

		this.installations.remove(installation.getId());
		// this is not a closing installation event, we just erase all the data
		if (this.archiveFileUtils.clear(installation)) {
			sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/CLEARED", installation);
		}

		this.eventAdmin.postEvent(createEvent(InstallationManagerConstants.TOPIC_DELETED, installation.getId()));
	}

	@Override
	public List<Installation> getInstallations() {

		// Returns a new list, so callers cannot change the cache through it, though the elements
		// are the cached objects themselves.
		return new ArrayList<Installation>(installations.values());
	}

	@Override
	public Installation getInstallationById(Long id) throws InstallationNotFoundException {
		if (id == null) {
			throw new InstallationNotFoundException("GetInstallationById : ID is null");
		}
		// An unknown id returns null rather than throwing; only a null id throws.
		return this.installations.get(id);
	}

	/**
	 * Checks the limit and validates the archive before copying it to a temporary file. TXA
	 * archives are imported through the file manager; other archives are built from their
	 * properties. The new id is returned as a string.
	 */
	@Override
	public String addInstallationFromArchiveFile(InstallationArchive installationArchive)
			throws InstallationException {

		checkInstallationCanBeAdded();

		this.archiveFileUtils.validateInput(installationArchive);

		// Create a temporary file that we will delete once import of installation finished
		final Path tempFile = this.archiveFileUtils.createTempFile(installationArchive);

		try {
			Installation installation = null;
			if (this.archiveFileUtils.isTxaFile(installationArchive)) {
				installation = createInstallationFromTxaFile(installationArchive, tempFile);
			}
			else {
				installation = createInstallationFromArchiveProperties(installationArchive, tempFile);
			}

			if (installation == null) {
				return null;
			}

			// rename the temporary file
			setTempFileName(tempFile, installation.getId());
			return String.valueOf(installation.getId());
		}
		finally {
			// delete the temp file even when exception occurs
			this.archiveFileUtils.deleteFile(tempFile);
		}
	}

	private Installation createInstallationFromTxaFile(InstallationArchive installationArchive, Path tempFile)
			throws InstallationException {

		Installation installation = null;

		// The file manager imports the archive and returns the id as a string, which is then
		// looked up in the configuration.
		String installationId = this.installationFileManager.importInstallationConfigurable(tempFile.toFile());
		// If findById or addInstallation throws, the error is logged and the import falls through
		// to the properties-based path below.
		try {
			installation = this.confManager.findById(installationId);
			if (installation != null) {
				if (this.installations.containsKey(installation.getId())) {
					// The imported id is already taken, so a random 64-bit id is assigned; it may
					// be negative. Otherwise addInstallation would throw
					// InstallationExistException. The import wrote the archive's node over the
					// stored one of that id: the installation kept here is stored back.
					this.confManager.update(this.installations.get(installation.getId()));
					installation.setId(UUID.randomUUID().getMostSignificantBits());
				}
				// An imported installation never becomes current on import, and its name is made
				// unique among the cached ones.
				installation.setCurrent(false);
				installation.setName(getInstallationName(installation.getName(), 0, installation.getName()));
				addInstallation(installation);

				// The cache is reloaded from configuration after the add, so it reflects whatever
				// the import wrote.
				this.installations = this.confManager.getAll();

				return installation;
			}
		}
		catch (InstallationException e) {
			logger.error("error while getting installation from configuration", e);
		}
		// Reached when the imported id is not found in configuration or the TXA path failed.
		return createInstallationFromArchiveProperties(installationArchive, tempFile);
	}

	private Installation createInstallationFromArchiveProperties(InstallationArchive installationArchive,
			Path tempFile) throws InstallationException {
		Properties properties = this.installationFileManager.getArchiveProperties(installationArchive, tempFile);
		// An archive without properties is rejected. The temporary file is deleted here and again
		// by the caller's finally block.
		if (properties == null || properties.isEmpty()) {
			this.archiveFileUtils.deleteFile(tempFile);
			logger.error(
					"InstallationManager: the archive file does not contains any property, it is not a valid archive.");
			throw new InstallationException(
					"InstallationManager: the archive file does not contains any property, it is not a valid archive.");
		}

		// fill up the installation entity with properties
		Installation installation = new Installation();

		DateTime date = DateTime.now();
		// Missing dates default to the current time's string form, which DateTime.parse reads
		// back. A malformed stored value makes parse throw IllegalArgumentException, which is not
		// caught here.
		String creationDate = properties.getProperty("welvera.creationTime", date.toString());
		installation.setCreationDate(DateTime.parse(creationDate));

		String modificationDate = properties.getProperty("welvera.lastModifiedTime", date.toString());
		installation.setModificationDate(DateTime.parse(modificationDate));

		// A missing name defaults to "installation" and is then made unique.
		String installName = properties.getProperty("welvera.name", "installation");
		installName = getInstallationName(installName, 0, installName);
		installation.setName(installName);
		installation.setCurrent(false);

		addInstallation(installation);
		return installation;
	}

	/**
	 * Appends " (n)" to the sanitized original name until no cached installation matches the
	 * filter. For example, with "Home" and "Home (1)" taken, "Home" leads to "Home (1)", which
	 * leads to "Home (2)", which is returned. A free name is returned unchanged.
	 */
	private String getInstallationName(String fileName, int index, String originFileName) {
		Map<String, Object> filter = new HashMap<>();
		filter.put("Name", fileName);

		ResourceFilterInstallation filterInstallation = new ResourceFilterInstallation();
		Collection<Installation> filteredInstallations = filterInstallation.filter(getInstallations(), filter);

		if (!filteredInstallations.isEmpty()) {
			index++;
			fileName = this.fileUtils.sanitizeFileName(originFileName) + " (" + index + ")";

			fileName = getInstallationName(fileName, index, originFileName);
		}

		return fileName;
	}

	/**
	 * Rename Installation File.
	 * 
	 * @param installationFile
	 *        Installation file
	 * @param installationId
	 *        Installation id
	 * @return New file name
	 * @throws InstallationException
	 */
	private String setTempFileName(Path installationFile, Long installationId) throws InstallationException {
		// The new name is the sanitized id plus the original extension in lower case. For example,
		// "x.TXA" with id 42 becomes "42.txa", and a negative random id gives a name starting with
		// "-". ValidationException and IOException are rethrown as InstallationException.
		String newFilePath = null;
		try {
			String fileName = this.fileUtils.sanitizeFileName(String.valueOf(installationId));
			String extension = FilenameUtils.getExtension(installationFile.getFileName().toString());
			newFilePath = this.fileUtils.renameFile(installationFile, fileName + "." + extension.toLowerCase());
		}
		catch (ValidationException | IOException e) {
			throw new InstallationException(e);
		}
		return newFilePath;
	}

	@Override
	public Installation getCurrentInstallation() {
		return this.currentInstallation;
	}

	@Override
	public synchronized void closeCurrentInstallation() {
		if (this.currentInstallation != null) {
			try {
				sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/BEFORE_CLOSING",
						this.currentInstallation);
				
				// saveToFile accepts only the installation equal to currentInstallation, which
				// holds here because the field is not yet cleared.
				saveToFile(this.currentInstallation); // Save installation to file
				
				this.currentInstallation.setCurrent(false);
				// Because isCurrent is false at this point, updateCurrentInstallation inside this
				// call leaves the field as it is.
				updateInstallation(this.currentInstallation, false);
					
				sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/AFTER_CLOSING",
						this.currentInstallation);

				sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/CLOSED",
						this.currentInstallation);
				
				this.currentInstallation = null;
			}
			catch (InstallationException e) {
				this.logger.error("Error when closing installation if id {} {}",
						this.currentInstallation != null ? this.currentInstallation.getId() : null, e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.platform.PlatformStateListener#getTimeout(int)
	 */
	public long getTimeout(int state) {
		// A zero timeout is returned for every state.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.platform.PlatformStateListener#stateChanged(int)
	 */
	public void stateChanged(int state) {
		// Integer.MAX_VALUE: the platform is stopping
		if (state == Integer.MAX_VALUE) {

			this.logger.info("STOPPING Server");
			closeCurrentInstallation();

		}
		// 100: the platform is running
		else if (state == 100) {
			if (currentInstallation != null) {
				this.logger
						.debug("launch after opened operation as an installation is current but not loaded");
				switcher.launchSwitchersInThreads(
						"com/welvera/knxng/services/installation/InstallationEvent/AFTER_OPENING",
						currentInstallation.getId());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.utils.events.impl.AbstractAsyncEventHandler#doHandleEvent(org.osgi.service.event.Event)
	 */
	public void doHandleEvent(Event event) {
		// Only the power-down topic causes an action; any other delivered topic is just logged.
		this.logger.debug("New event received: {}", event.getTopic());
		if (POWERDOWN_EVENT_TOPIC.equals(event.getTopic())) {
			closeCurrentInstallation();
		}
	}

	/**
	 * Reopening the current installation only waits for running switchers and resends OPENED.
	 * Otherwise it closes the current one and fails if that close did not succeed, then sends
	 * OPENING and BEFORE_OPENING. It imports the archive, marks the installation current and
	 * persists it with a new modification date, then sends AFTER_OPENING and OPENED.
	 */
	public synchronized void open(Installation installationToOpen) throws InstallationException {
		if (installationToOpen == null) {
			this.logger.error("The open method can't be called with a installationToOpen set to null");
			throw new InstallationValidationException(
					"InstallationSwitcher: the open method can't be called with a installationToOpen set to null");
		}

		// If installation is already loaded, only notify that it is opened
		if (installationToOpen.equals(this.currentInstallation)) {
			// Wait if switchers are used in another thread
			this.switcher.waitForSwitchersToComplete();
			sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/OPENED",
					installationToOpen);
			return;
		}

		// close current installation
		closeCurrentInstallation();
		if (this.currentInstallation != null) {
			throw new InstallationException("The current installation can't be closed");
		}

		logger.debug("Open the installation, id{}", installationToOpen.getId());

		sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/OPENING", installationToOpen);
		sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/BEFORE_OPENING",
				installationToOpen);

		try {
			this.installationFileManager.importInstallationArchiveFile(installationToOpen);
			setInstallationToCurrent(installationToOpen);
			updateInstallation(installationToOpen, true);
		}
		catch (InstallationException e) {
			sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/OPEN_FAILED",
					installationToOpen);
			// An import or update failure sends OPEN_FAILED before rethrowing, so listeners that
			// saw OPENING also see an end of the sequence.
			throw new InstallationException("The installation can't be imported from the installation file", e);
		}
		sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/AFTER_OPENING",
				installationToOpen);
		sendInstallationEvent("com/welvera/knxng/services/installation/InstallationEvent/OPENED", installationToOpen);
	}

	private void setInstallationToCurrent(Installation installation) {
		// The flag is set before updateInstallation runs, so both the cached current field and the
		// persisted entry record the installation as current.
		installation.setCurrent(true);
		this.currentInstallation = installation;
	}

	private void sendInstallationEvent(final String eventType, Installation installation) {
		// Notify the switchers first, then post the installation event
		this.switcher.switchInstallation(eventType, installation.getId());

		this.logger.debug("Send an new installation event, eventType:{}, installation:{}", eventType,
				installation.getId());

		// Lifecycle events carry only the "Id" property, unlike CRUD events, which also carry
		// "message".
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Id", installation.getId());

		this.eventAdmin.postEvent(new Event(eventType, properties));
	}

	public void saveToFile(Installation installationToSave) throws InstallationException {
		// Only the loaded installation can be zipped; a null installation or any other
		// installation throws.
		if (installationToSave == null || !installationToSave.equals(this.currentInstallation)) {
			throw new InstallationException("installation can not be saved as it is not currently loaded in configuration");
		}
		this.installationFileManager.createZipFile(installationToSave);
	}

	// Services Binding & unbinding

	protected void bindConfManager(ConfigurationInstallationHandler confManager) {
		// The bind methods set the @Reference fields. Each unbind clears its field only when the
		// same instance is passed, so a late unbind of a replaced service leaves the newer binding
		// in place.
		this.confManager = confManager;
	}

	protected void unbindConfManager(ConfigurationInstallationHandler confManager) {
		if (this.confManager == confManager) {
			this.confManager = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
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

	protected void bindSwitcher(InstallationSwitcher switcher) {
		this.switcher = switcher;
	}

	protected void unbindSwitcher(InstallationSwitcher switcher) {
		if (this.switcher == switcher) {
			this.switcher = null;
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
