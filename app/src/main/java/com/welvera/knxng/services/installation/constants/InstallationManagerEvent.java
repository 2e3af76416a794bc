package com.welvera.knxng.services.installation.constants;

/**
 * The changes of an installation or of the installer that the installation manager posts; the
 * constant's name ends the event topic (for example
 * "com/welvera/knxng/services/installation/InstallationEvent/ADDED").
 */
public enum InstallationManagerEvent {

	/** Added. */
	ADDED,

	/** Modified. */
	MODIFIED,

	/** Deleted. */
	DELETED
}
