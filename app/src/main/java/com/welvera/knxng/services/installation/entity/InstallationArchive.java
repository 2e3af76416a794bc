package com.welvera.knxng.services.installation.entity;

import org.joda.time.DateTime;

/**
 * An installation archive file (.txa or .txh): uploaded to the box, or found on the USB storage,
 * from which an installation can be imported.
 */
public class InstallationArchive {

	private final String fileName;

	private final String filePath;

	private final DateTime lastModification;

	private final String extension;

	/**
	 * @param fileName
	 *            the name of the file, as the user knows it
	 * @param filePath
	 *            where the file is
	 * @param lastModification
	 *            when the file was last modified
	 * @param extension
	 *            the extension of the file
	 */
	public InstallationArchive(String fileName, String filePath, DateTime lastModification, String extension) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.lastModification = lastModification;
		this.extension = extension;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public DateTime getLastModification() {
		return lastModification;
	}

	public String getExtension() {
		return extension;
	}
}
