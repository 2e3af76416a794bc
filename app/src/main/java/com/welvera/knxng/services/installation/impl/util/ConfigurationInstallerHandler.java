package com.welvera.knxng.services.installation.impl.util;

import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.knxng.services.installation.exception.InstallerException;

/**
 * Stores the default installer in the configuration, so that it survives a restart.
 */
public interface ConfigurationInstallerHandler {

	/**
	 * @return the stored installer, null when there is none
	 */
	Installer getDefaultInstaller() throws InstallerException;

	/**
	 * Stores an installer; one without an id is given one.
	 * 
	 * @throws InstallerException
	 *             when the installer is not valid (no name) or cannot be stored
	 */
	void add(Installer installer) throws InstallerException;

	/**
	 * Stores an installer in place of the stored one; one without an id keeps the stored one's.
	 * 
	 * @throws InstallerException
	 *             when the installer is not valid (no name) or cannot be stored
	 */
	void update(Installer installer) throws InstallerException;

	void delete(Installer installer) throws InstallerException;
}
