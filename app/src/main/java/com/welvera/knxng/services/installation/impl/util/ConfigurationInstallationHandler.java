package com.welvera.knxng.services.installation.impl.util;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.util.Map;

/**
 * Stores the installations in the configuration, so that they survive a restart.
 */
public interface ConfigurationInstallationHandler {

	/**
	 * @return the stored installation marked as current, null when there is none
	 */
	Installation getCurrent() throws InstallationException;

	/**
	 * @return the stored installations by id, in a map that the caller may change
	 */
	Map<Long, Installation> getAll() throws InstallationException;

	/**
	 * @return the stored installation of this id, null when there is none
	 */
	Installation findById(String installationId) throws InstallationException;

	void add(Installation installation) throws InstallationException;

	void update(Installation installation) throws InstallationException;

	void delete(Installation installation) throws InstallationException;

	/**
	 * Sets the modification date of the installation to now, in the installation and in its
	 * stored node.
	 */
	void updateModificationDate(Installation installation) throws InstallationException;
}
