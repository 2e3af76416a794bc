package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.entity.InstallationStatusOnBus;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;

import java.util.List;

/**
 * Administration of the installations, one operation at a time, and whether the products of the
 * current installation are on the bus.
 */
public interface InstallationManagerAdmin {

	/**
	 * @return the id of the added installation
	 */
	Long addInstallation(Installation installation) throws InstallationException;

	/**
	 * @param updateModificationDate
	 *            true to set the modification date to now
	 * @return the updated installation
	 */
	Installation updateInstallation(Installation installation, boolean updateModificationDate) throws InstallationException;

	/**
	 * @throws InstallationException
	 *             when there is no installation of this id
	 */
	void deleteInstallationById(Long id) throws InstallationException;

	/**
	 * @return the installations
	 */
	List<Installation> getInstallations();

	/**
	 * @return the installation of this id, null when there is none
	 */
	Installation getInstallationById(Long id) throws InstallationNotFoundException;

	/**
	 * Adds a copy of an installation.
	 * 
	 * @return the id of the copy, null when there is no installation of this id
	 */
	Long copyInstallationById(Long id) throws InstallationException;

	/**
	 * @return the id of the current installation, null when none is opened
	 */
	Long getCurrentInstallationId();

	/**
	 * @return the current installation, null when none is opened
	 */
	Installation getCurrentInstallation();

	/**
	 * Adds an installation imported from an archive file.
	 * 
	 * @return the id of the added installation, as text
	 */
	String addInstallationFromArchiveFile(InstallationArchive installationArchive) throws InstallationException;

	/**
	 * @return whether the products of the current installation were found on the bus
	 */
	InstallationStatusOnBus getCurrentInstallationOnBus();
}
