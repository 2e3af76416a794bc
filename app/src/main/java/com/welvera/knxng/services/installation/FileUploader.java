package com.welvera.knxng.services.installation;

import com.welvera.knxng.services.installation.exception.InstallationException;

import java.io.InputStream;

/**
 * Adds an installation from an uploaded archive file.
 */
public interface FileUploader {

	/**
	 * @param fileInputStream
	 *            the content of the file
	 * @param filename
	 *            the name of the file, whose extension tells its kind (.txa or .txh)
	 * @return the id of the added installation, as text
	 */
	String upload(InputStream fileInputStream, String filename) throws InstallationException;
}
