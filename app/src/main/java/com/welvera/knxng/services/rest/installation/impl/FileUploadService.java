package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.rest.installation.dto.InstallationArchiveDTO;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.io.InputStream;
import java.util.List;

/**
 * REST operations on the installation archives: upload one, list those available.
 */
public interface FileUploadService {

	/**
	 * Adds an installation from an uploaded archive file.
	 */
	void uploadInstallationFile(InputStream fileInputStream, String filename) throws InstallationException;

	/**
	 * @return the installation archives available
	 */
	List<InstallationArchiveDTO> getInstallationArchives() throws InstallationException;
}
