package com.welvera.knxng.services.installation.constants;

/**
 * Defaults of the installation files configuration.
 */
public final class InstallationSwitcherConstants {

	/**
	 * The archive extensions allowed when no "installations.extensions" property is configured.
	 */
	public static final String[] PROP_ARCHIVE_EXTENSION_DEFAULT_VALUES = { "txh", "txa" };

	private InstallationSwitcherConstants() {
	}
}
