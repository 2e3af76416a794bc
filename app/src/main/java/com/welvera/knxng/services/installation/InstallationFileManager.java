package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * The files of the installations: the archive (.txa) of each installation, which holds its
 * configuration, its export over HTTP or to the USB storage, and the import of archives.
 */
public interface InstallationFileManager {

	/**
	 * Loads the configuration of an installation from its archive file (.txa, or else .txh); does
	 * nothing when it has none yet.
	 */
	void importInstallationArchiveFile(Installation installationToOpen) throws InstallationException;

	/**
	 * Writes the archive file of an installation from the present configuration.
	 * 
	 * @return the absolute path of the archive file, null for a null installation
	 */
	String createZipFile(Installation installation) throws InstallationException;

	/**
	 * The archive file of an installation for a download: written from the configuration for the
	 * current installation, the stored one for a closed installation.
	 * 
	 * @return the absolute path of the archive file, null for a closed installation without one
	 */
	String exportHttp(Installation installationToExport) throws InstallationException;

	/**
	 * Writes the archive file of an installation to the USB storage: the current installation's
	 * is written from the configuration, a closed installation's stored one is copied.
	 */
	void exportUsb(Installation installationToExport) throws InstallationException;

	/**
	 * @return the installation archives found on the USB storage
	 */
	List<InstallationArchive> getAvailableInstallationArchives();

	/**
	 * Puts the installation node that an archive file holds in the configuration.
	 * 
	 * @return the id of the installation, null when the archive holds none
	 */
	String importInstallationConfigurable(File file) throws InstallationException;

	/**
	 * @return the properties (name, dates) of an archive file, read from its copy
	 */
	Properties getArchiveProperties(InstallationArchive installationArchive, Path tempFile) throws InstallationException;
}
