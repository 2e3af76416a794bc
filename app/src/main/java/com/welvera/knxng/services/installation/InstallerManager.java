package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.knxng.services.installation.exception.InstallerException;

/**
 * Keeps the profile of the installer: one default installer at most.
 */
public interface InstallerManager {

	/**
	 * @return the id of the added installer
	 * @throws InstallerException
	 *             when a default installer is already set, or the installer is not valid
	 */
	Long addDefaultInstaller(Installer installer) throws InstallerException;

	/**
	 * @return the updated installer
	 * @throws InstallerException
	 *             when no default installer is set, or the installer is not valid
	 */
	Installer updateDefaultInstaller(Installer installer) throws InstallerException;

	/**
	 * Deletes the default installer; does nothing when none is set.
	 */
	void deleteDefaultInstaller() throws InstallerException;

	/**
	 * @return the default installer, null when none is set
	 */
	Installer getDefaultInstaller();
}
