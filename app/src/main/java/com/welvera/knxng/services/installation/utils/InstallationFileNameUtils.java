package com.welvera.knxng.services.installation.utils;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.osgi.fw.utils.file.FileUtils;
import com.welvera.osgi.fw.utils.validation.ValidationException;

/**
 * Name of the file an installation is exported to.
 */
public final class InstallationFileNameUtils {

	private static final FileUtils FILE_UTILS = new FileUtils();

	private InstallationFileNameUtils() {
	}

	/**
	 * @param installation
	 *            the exported installation
	 * @param extension
	 *            the extension of the file, with its dot (".txa")
	 * @return the installation's name made a file name, with the extension ("Home.txa"); the id
	 *         takes the place of a name that gives no file name
	 */
	public static String getInstallationFileName(Installation installation, String extension) {
		String baseName;
		try {
			baseName = FILE_UTILS.sanitizeFileName(installation.getName());
		} catch (ValidationException e) {
			baseName = String.valueOf(installation.getId());
		}
		return baseName + extension;
	}
}
