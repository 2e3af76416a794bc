package com.welvera.osgi.fw.services.usb;

import java.nio.file.Path;

import org.joda.time.DateTime;

/**
 * A file found on the USB mass storage peripheral.
 */
public class MassStorageFile {

	private final String fileName;

	private final Path path;

	private final DateTime lastModifiedDate;

	private final String fileExtension;

	/**
	 * @param fileName
	 *            the name of the file.
	 * @param path
	 *            the path of the file.
	 * @param lastModifiedDate
	 *            when the file was last modified.
	 * @param fileExtension
	 *            the extension of the file, without the dot.
	 */
	public MassStorageFile(final String fileName, final Path path, final DateTime lastModifiedDate,
			final String fileExtension) {
		this.fileName = fileName;
		this.path = path;
		this.lastModifiedDate = lastModifiedDate;
		this.fileExtension = fileExtension;
	}

	public String getFileName() {
		return fileName;
	}

	public Path getPath() {
		return path;
	}

	public DateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getFileExtension() {
		return fileExtension;
	}
}
