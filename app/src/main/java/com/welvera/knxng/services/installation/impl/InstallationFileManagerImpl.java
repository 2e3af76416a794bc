/*
 * Moves installation data between the configuration tree, archive files in the base folder and the
 * mass storage peripheral. Opening an installation prefers its .txa archive, whose configurables
 * are imported into the configuration tree, and falls back to a .txh file passed to the import
 * service. Export builds a new .txa for the current installation, holding configurables, the
 * installation node and an install.ini metadata entry, before the archive helper adds the .txh.
 * For any other installation, export reuses the stored archive. The HTTP and USB exports post
 * started and finished events around the work, and archives can also be read back to add
 * installations or to extract their properties. Every collaborator is an injected reference with
 * its own bind and unbind methods.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.importing.services.TxhImportService;
import com.welvera.knxng.importing.services.exception.ImportException;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.services.TxhMappingService;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationSwitchException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.knxng.services.installation.impl.util.impl.ArchiveFileUtils;
import com.welvera.knxng.services.installation.utils.InstallationFileNameUtils;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;
import com.welvera.osgi.fw.parsing.txh.services.TxhParsingService;
import com.welvera.osgi.fw.parsing.txh.services.exception.ParsingException;
import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.usb.MassStorageFile;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;
import com.welvera.osgi.fw.utils.file.FileUtils;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an immediately activated component offering InstallationFileManager; the declared
 * properties default the base path to a folder under /root/data and the extension list to txh and
 * txa.
 */
@Component(metatype = true, immediate = true, label = "Installation Switcher Service")
@Properties(value = { @Property(name = "installations.basepath", label = "installations.basepath", description = "The base path used to save the installation data.", value = "/root/data/installations/"),
		@Property(name = "installations.extensions", label = "installations.extensions", description = "The list of archive extensions.", value = { "txh", "txa" }) })
@Service(InstallationFileManager.class)
public class InstallationFileManagerImpl implements InstallationFileManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	// Message used by exportHttp and exportUsb when they are given a null installation.
	private static final String ERROR_MESSAGE = "The installation can not be null";

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ConfigTreeAdmin configTree;

	@Reference
	private TxhImportService txhImportService;

	@Reference
	private PlatformManager platformManager;

	@Reference
	private InstallerManager installerManager;

	@Reference
	private MassStoragePeripheral massStoragePeripheral;

	@Reference
	private TxhParsingService txhParsingService;

	@Reference
	private TxhMappingService txhMappingService;

	@Reference
	private InstallationConfigurableBinder installationConfigurableBinder;

	@Reference
	private ArchiveFileUtils archiveFileUtils;

	// Created directly rather than injected, and used only for the existence checks that choose
	// the import path.
	private FileUtils fileUtils = new FileUtils();

	@Override
	public void importInstallationArchiveFile(Installation installationToOpen) throws InstallationException {
		// The .txa is checked first, so when an installation with id 7 has both 7.txa and 7.txh,
		// only the configurables in 7.txa are imported and the .txh is ignored.
		if (fileUtils.fileExist(getTxaFileName(installationToOpen))) {
			importConfigurablesFromZipFile(installationToOpen);
		} else {
			String txhInstallationPath = getTxhFilename(installationToOpen);
			if (fileUtils.fileExist(txhInstallationPath)) {
				importTxh(txhInstallationPath);
			} else {
				// Having neither file is not an error: nothing is imported and the call returns
				// normally.
				logger.debug("No installation file is found, it might be an installation creation step");
			}
		}
	}

	// The name is the base folder joined directly to the id with no separator, so the base path
	// must end with one; for id 12 this gives base + "12.txh".
	private String getTxhFilename(Installation installationToOpen) {
		return archiveFileUtils.getBaseFolderPath() + installationToOpen.getId() + ".txh";
	}

	private String getTxaFileName(final Installation installationToOpen) {
		return archiveFileUtils.getBaseFolderPath() + installationToOpen.getId() + ".txa";
	}

	// ImportException is wrapped into InstallationException with the original as its cause.
	private void importTxh(String txhInstallationPath) throws InstallationException {
		try {
			txhImportService.importTx100V4(txhInstallationPath);
		} catch (ImportException e) {
			throw new InstallationException("The installation can't be imported from the installation file", e);
		}
	}

	// Unlike the exports, a null installation yields null here instead of an exception.
	@Override
	public String createZipFile(Installation installation) throws InstallationException {
		if (installation == null)
			return null;

		logger.debug("Export configurables to a zip file: {}", archiveFileUtils.getBaseFolderPath() + installation.getName() + ".txa");

		String installationPath = archiveFileUtils.getInstallationPath(installation, ".txa");

		// The configuration must be written before the .txh is added, because saving deletes and
		// recreates the archive file and would discard anything added earlier.
		saveInstallationFromConfiguration(installation, installationPath);

		archiveFileUtils.addTxhFileToZip(installation.getId(), installationPath);

		return new File(installationPath).getAbsolutePath();
	}

	/**
	 * Extracts the installation configuration from the configurables
	 * 
	 * @throws InstallationException
	 */
	protected void saveInstallationFromConfiguration(Installation installationToSave, String installationPath) throws InstallationException {
		// An existing archive is deleted first, so the new one is written from scratch instead of
		// being merged with old entries.
		final File file = new File(installationPath);
		if (file.exists()) {
			logger.debug("The file already exists, delete it.");
			file.delete();
		}
		// Entries are written in this order: configurables, then the installation node under
		// configuration/Installation.xml, then install.ini. importConfigurableFromFile finds the
		// installation node by that entry name.
		try (ZipOutputStream outzip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			logger.debug("Exporting configurables to zip file");
			// The configurable types come from the binder, and importConfigurablesFromZipFile
			// passes the same list back on import.
			configTree.exportZip(outzip, installationConfigurableBinder.getConfigurableTypesAsArray(), "xml");
			logger.debug("Exporting configurables to zip file done");

			logger.debug("Exporting installation node");
			final byte[] installationNode = exportInstallationNode(installationToSave);
			logger.debug("Add installation node to the zip file");
			archiveFileUtils.addZipEntryToZipStream(outzip, installationNode, "configuration/Installation.xml");

			byte[] metadata = createMetadataFile(installationToSave);
			archiveFileUtils.addZipEntryToZipStream(outzip, metadata, "install.ini");

			logger.debug("Close the zip file");
			// finish completes the zip structure before try-with-resources closes the underlying
			// streams.
			outzip.finish();
		} catch (IOException e) {
			// Any I/O failure while writing the archive is rethrown as InstallationSwitchException
			// with its cause.
			throw new InstallationSwitchException("An error occured while trying to open the zip file", e);
		}
	}

	// Exports only the "Installations" node, filtered to this installation's id as a string, and
	// returns the XML as bytes.
	private byte[] exportInstallationNode(Installation installationToSave) throws IOException {
		logger.debug("Export installation node");
		byte[] installationNode = null;
		try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			configTree.exportConfig("Installations", outputStream, "xml", new String[] { String.valueOf(installationToSave.getId()) });
			installationNode = outputStream.toByteArray();
		}
		return installationNode;
	}

	private void importConfigurablesFromZipFile(Installation installationToOpen) throws InstallationException {
		logger.debug("Import configurables to a zip file: {}", archiveFileUtils.getBaseFolderPath() + installationToOpen.getId() + ".txa");

		// The path comes from getInstallationPath with ".txa", while the caller's existence check
		// uses the base folder plus the id.
		final File file = new File(archiveFileUtils.getInstallationPath(installationToOpen, ".txa"));

		logger.debug("The installation file has been found");

		try (ZipInputStream inzip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {

			// Uses the same configurable type list that saveInstallationFromConfiguration
			// exported, so the import reads back what the export wrote.
			configTree.importZip(inzip, installationConfigurableBinder.getConfigurableTypesAsArray(), "xml");
		} catch (IOException e) {
			// The failure is both logged and rethrown, so callers see an InstallationException
			// carrying the cause.
			logger.error("An error occured while trying to import the installation zip", e);
			throw new InstallationException("An error occured while trying to import the installation zip", e);
		}
	}

	// Returns the archive path, or null for a closed installation with no stored archive; unlike
	// exportUsb, it does not treat a missing archive as an error.
	public String exportHttp(Installation installationToExport) throws InstallationException {
		if (installationToExport == null)
			throw new InstallationException(ERROR_MESSAGE);

		// postEvent delivers asynchronously with an empty property map. If getArchiveToExport
		// throws, the finished event is never posted.
		eventAdmin.postEvent(new Event("com/welvera/saveinstallation/http/started", new HashMap<String, String>()));

		String createZipFile = getArchiveToExport(installationToExport);

		eventAdmin.postEvent(new Event("com/welvera/saveinstallation/http/finished", new HashMap<String, String>()));

		return createZipFile;
	}

	// Builds the "install.ini" content in java.util.Properties format. Entries whose source value
	// is null are omitted, but description is always written, as an empty string when null. For
	// example, a nameless installation still gets "welvera.description=", "welvera.type=TXA100" and
	// "welvera.state=OK".
	protected byte[] createMetadataFile(Installation installationToExport) throws IOException {

		// prop.store flushes the stream it writes to, which pushes the buffered bytes into
		// memoryStream before toByteArray reads them.
		try (ByteArrayOutputStream memoryStream = new ByteArrayOutputStream(); OutputStream output = new BufferedOutputStream(memoryStream)) {

			final java.util.Properties prop = new java.util.Properties();
			if (installationToExport.getCreationDate() != null) {
				prop.setProperty("welvera.creationTime", installationToExport.getCreationDate().toString());
			}

			if (installationToExport.getModificationDate() != null) {
				prop.setProperty("welvera.lastModifiedTime", installationToExport.getModificationDate().toString());
			}

			// The software version entry is omitted when either the version object or the string
			// inside it is null.
			if (platformManager.getSoftwareVersion() != null && platformManager.getSoftwareVersion().getSoftwareVersion() != null) {
				prop.setProperty("welvera.softwareVersion", platformManager.getSoftwareVersion().getSoftwareVersion());
			}

			if (platformManager.getSerialNumber() != null) {
				prop.setProperty("welvera.serialNumber", platformManager.getSerialNumber());
			}

			// The default installer entry is written only when both the installer and its name are
			// non-null.
			if (installerManager.getDefaultInstaller() != null && installerManager.getDefaultInstaller().getName() != null) {
				prop.setProperty("welvera.defaultInstaller", installerManager.getDefaultInstaller().getName());
			}

			if (installationToExport.getName() != null) {
				prop.setProperty("welvera.name", installationToExport.getName());
			}

			String description = installationToExport.getDescription();
			prop.setProperty("welvera.description", description != null ? description : "");
			prop.setProperty("welvera.type", "TXA100");
			prop.setProperty("welvera.state", "OK");

			// With a null comment, only the timestamp comment line that Properties.store always
			// writes comes before the entries.
			prop.store(output, null);

			return memoryStream.toByteArray();
		}
	}

	// The current installation's archive is built locally first and then moved to the mass
	// storage service, a closed installation's stored archive is copied there, under the name
	// produced by InstallationFileNameUtils. If that fails, the finished event is not posted.
	public void exportUsb(Installation installationToExport) throws InstallationException {
		if (installationToExport == null)
			throw new InstallationException(ERROR_MESSAGE);

		logger.debug("InstallationSwitcher: Export USB installation: {}", installationToExport.getName());

		eventAdmin.postEvent(new Event("com/welvera/saveinstallation/usb/started", new HashMap<String, String>()));

		final String pathToZip = getArchiveToExport(installationToExport);
		// Only a closed installation without a stored .txa can give null here, and unlike
		// exportHttp this path fails with an exception.
		if (pathToZip == null) {
			throw new InstallationException("InstallationSwitcher: the installation has no archive to export");
		}
		final String fileName = InstallationFileNameUtils.getInstallationFileName(installationToExport, ".txa");
		try {
			if (installationToExport.isCurrent()) {
				massStoragePeripheral.moveTo(pathToZip, null, fileName);
			} else {
				// The stored archive is read fully into memory and written to the peripheral,
				// while the file in the base folder stays where it is.
				massStoragePeripheral.write(fileName, null, Files.readAllBytes(Paths.get(pathToZip)));
			}
		} catch (IOException e) {
			throw new InstallationException("InstallationSwitcher: the archive can not be read", e);
		} catch (MassStoragePeripheralException e) {
			logger.error("InstallationSwitcher: export to usb file failed", e);
			throw new InstallationException("InstallationSwitcher: export to usb file failed, errorCause: " + e.getErrorCode(), e);
		}

		eventAdmin.postEvent(new Event("com/welvera/saveinstallation/usb/finished", new HashMap<String, String>()));

	}

	/**
	 * The archive of the current installation is written from the configuration; a closed
	 * installation's is the one stored, left where it is, or null when it has none.
	 */
	private String getArchiveToExport(Installation installation) throws InstallationException {
		if (installation.isCurrent()) {
			return createZipFile(installation);
		}
		// Looks for the stored archive under the base-folder-plus-id name that
		// importInstallationArchiveFile checks.
		final File stored = new File(getTxaFileName(installation));
		return stored.isFile() ? stored.getAbsolutePath() : null;
	}

	// Lists the archives the mass storage peripheral reports, filtered by the helper's extension
	// list. If the peripheral fails, this returns an empty list instead of throwing.
	public List<InstallationArchive> getAvailableInstallationArchives() {

		final List<InstallationArchive> installationArchives = new ArrayList<InstallationArchive>();

		List<MassStorageFile> archivesOnUsb = null;
		try {
			archivesOnUsb = massStoragePeripheral.getFiles(null, Arrays.asList(archiveFileUtils.getArchiveExtensions()));
		} catch (MassStoragePeripheralException e) {
			// The failure is only logged at debug level, so callers cannot tell a failed lookup
			// from one that finds no archives.
			logger.debug("InstallationSwitcher: error while getting archive files on USB key.", e);
		}

		if (archivesOnUsb != null) {
			for (MassStorageFile archive : archivesOnUsb) {
				// Each peripheral file becomes an InstallationArchive with its name, path string,
				// last modified date and extension.
				installationArchives.add(new InstallationArchive(archive.getFileName(), archive.getPath().toString(), archive.getLastModifiedDate(), archive.getFileExtension()));
			}
		}

		return installationArchives;
	}

	@Override
	public String importInstallationConfigurable(File file) throws InstallationException {
		String installationId = null;
		if (file != null) {
			// The ZipFile gives random access to the entry's data, while
			// importConfigurableFromFile scans the entry names with a separate ZipInputStream over
			// the same file.
			try (ZipFile zipFile = new ZipFile(file)) {
				installationId = importConfigurableFromFile(file, zipFile);
			} catch (IOException e) {
				logger.error("error while getting stream from installation archive file", e);
				throw new InstallationException("error while importing installation file in configuration", e);
			}
		}
		return installationId;
	}

	private String importConfigurableFromFile(File file, ZipFile zipFile) throws IOException, InstallationException {
		try (final ZipInputStream inzip = new ZipInputStream(new FileInputStream(file))) {
			// The first entry whose name ends with configuration/Installation.xml is used and
			// later entries are ignored; if none matches, the method returns null.
			for (ZipEntry entry = inzip.getNextEntry(); entry != null; entry = inzip.getNextEntry()) {
				if (entry.getName().endsWith("configuration/Installation.xml")) {
					final InputStream installationStream = new BufferedInputStream(zipFile.getInputStream(entry));
					final String installationId = archiveFileUtils.extractInstallationId(installationStream);
					configTree.importConfig("Installations", installationStream, "xml", new String[0]);
					return installationId;
				}
			}
		}
		return null;
	}

	@Override
	public java.util.Properties getArchiveProperties(InstallationArchive installationArchive, Path tempFile) throws InstallationException {
		java.util.Properties properties = null;
		String archiveExtension = getArchiveExtension(installationArchive);
		if (".txa".equals(archiveExtension)) {
			properties = InstallationArchiveMetadataReader.extractMetadataProperties(tempFile);
		} else if (".txh".equals(archiveExtension)) {
			try {
				// The .txh is parsed from the temporary copy, not from the archive's own path.
				final TxhInstallation txhInstallation = txhParsingService.parse(tempFile.toString());
				// A file whose parts the import can't map is refused here, before it is added.
				txhMappingService.mapTxhInputModel(txhInstallation);
				properties = InstallationArchiveMetadataReader.extractMetadataProperties(txhInstallation.getInstallationInfo(), installationArchive.getFileName());
			} catch (ParsingException | MappingException e) {
				// Both parse and mapping failures become InstallationValidationException, naming
				// the temporary file.
				throw new InstallationValidationException("impossible to parse installation information from file " + tempFile.toString(), e);
			}
		} else {
			logger.error("extension {} is not supported", archiveExtension);
		}
		return properties;
	}

	private String getArchiveExtension(InstallationArchive installationArchive) {
		// FilenameUtils.getExtension returns an empty string for a path with no extension, which
		// gives "." here; that matches neither case, so getArchiveProperties returns null.
		return '.' + FilenameUtils.getExtension(installationArchive.getFilePath()).toLowerCase();
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	// Each unbind clears the field only when the reference being removed is the one held, so a
	// replacement bound before the old one is unbound is kept.
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin)
			this.eventAdmin = null;
	}

	protected void bindConfigTree(ConfigTreeAdmin configTree) {
		this.configTree = configTree;
	}

	protected void unbindConfigTree(ConfigTreeAdmin configTree) {
		if (this.configTree == configTree)
			this.configTree = null;
	}

	protected void bindTxhImportService(TxhImportService txhImportService) {
		this.txhImportService = txhImportService;
	}

	protected void unbindTxhImportService(TxhImportService txhImportService) {
		if (this.txhImportService == txhImportService)
			this.txhImportService = null;
	}

	protected void bindPlatformManager(PlatformManager platformManager) {
		this.platformManager = platformManager;
	}

	protected void unbindPlatformManager(PlatformManager platformManager) {
		if (this.platformManager == platformManager)
			this.platformManager = null;
	}

	protected void bindInstallerManager(InstallerManager installerManager) {
		this.installerManager = installerManager;
	}

	protected void unbindInstallerManager(InstallerManager installerManager) {
		if (this.installerManager == installerManager)
			this.installerManager = null;
	}

	protected void bindMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral) {
		this.massStoragePeripheral = massStoragePeripheral;
	}

	protected void unbindMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral) {
		if (this.massStoragePeripheral == massStoragePeripheral)
			this.massStoragePeripheral = null;
	}

	protected void bindTxhParsingService(TxhParsingService txhParsingService) {
		this.txhParsingService = txhParsingService;
	}

	protected void unbindTxhParsingService(TxhParsingService txhParsingService) {
		if (this.txhParsingService == txhParsingService) {
			this.txhParsingService = null;
		}
	}

	protected void bindTxhMappingService(TxhMappingService txhMappingService) {
		this.txhMappingService = txhMappingService;
	}

	protected void unbindTxhMappingService(TxhMappingService txhMappingService) {
		if (this.txhMappingService == txhMappingService) {
			this.txhMappingService = null;
		}
	}

	protected void bindInstallationConfigurableBinder(InstallationConfigurableBinder installationConfigurableBinder) {
		this.installationConfigurableBinder = installationConfigurableBinder;
	}

	protected void unbindInstallationConfigurableBinder(InstallationConfigurableBinder installationConfigurableBinder) {
		if (this.installationConfigurableBinder == installationConfigurableBinder) {
			this.installationConfigurableBinder = null;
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
