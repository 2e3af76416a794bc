package com.welvera.knxng.services.installation.constants;

/**
 * Event topics posted by the installation manager when an installation is added, modified or
 * deleted. Each event carries the installation id under "Id".
 */
public final class InstallationManagerConstants {

	/** Topic of an added installation. */
	public static final String TOPIC_ADDED = "com/welvera/knxng/services/installation/InstallationEvent/ADDED";

	/** Topic of a modified installation. */
	public static final String TOPIC_MODIFIED = "com/welvera/knxng/services/installation/InstallationEvent/MODIFIED";

	/** Topic of a deleted installation. */
	public static final String TOPIC_DELETED = "com/welvera/knxng/services/installation/InstallationEvent/DELETED";

	private InstallationManagerConstants() {
	}
}
