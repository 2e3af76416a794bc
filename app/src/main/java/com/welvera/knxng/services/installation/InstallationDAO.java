package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;

import java.util.List;

/**
 * Keeps the installations (at most 10) and the one currently opened, and opens and closes them.
 * Each change posts an installation event.
 */
public interface InstallationDAO {

	/**
	 * Adds a new installation, created and modified now.
	 * 
	 * @return the id of the added installation
	 * @throws InstallationException
	 *             when the installation is null or exists, or when 10 installations exist
	 */
	Long addInstallation(Installation installation) throws InstallationException;

	/**
	 * Replaces the stored installation of the same id.
	 * 
	 * @param updateModificationDate
	 *            true to set its modification date to now
	 * @return the updated installation
	 * @throws InstallationException
	 *             when the installation is null or not stored
	 */
	Installation updateInstallation(Installation installation, boolean updateModificationDate) throws InstallationException;

	/**
	 * Deletes an installation and its files; the current installation is closed first.
	 * 
	 * @throws InstallationException
	 *             when the installation is null or not stored
	 */
	void deleteInstallation(Installation installation) throws InstallationException;

	/**
	 * @return a copy of the list of the installations
	 */
	List<Installation> getInstallations();

	/**
	 * @return the installation of this id, null when there is none
	 * @throws InstallationNotFoundException
	 *             when the id is null
	 */
	Installation getInstallationById(Long id) throws InstallationNotFoundException;

	/**
	 * Adds an installation imported from an archive file (.txa or .txh).
	 * 
	 * @return the id of the added installation, as text
	 * @throws InstallationException
	 *             when the archive is not valid or cannot be imported
	 */
	String addInstallationFromArchiveFile(InstallationArchive installationArchive) throws InstallationException;

	/**
	 * @return the installation currently opened, null when none is
	 */
	Installation getCurrentInstallation();

	/**
	 * Saves the current installation to its archive file and closes it; does nothing when none is
	 * opened.
	 */
	void closeCurrentInstallation();

	/**
	 * Closes the current installation and opens this one from its archive file.
	 * 
	 * @throws InstallationException
	 *             when the installation is null or cannot be imported
	 */
	void open(Installation installationToOpen) throws InstallationException;
}
