/*
 * Builds installation metadata as Properties in two ways. One copies a filename and two dates from
 * parsed TxhInstallationInfo, and the other opens a zip archive as a file system and loads the
 * install.ini at its root. For an archive, the entry is parsed twice: once to check that
 * welvera.name is present, then again to produce the returned properties. Only static methods are
 * offered, and the private constructor blocks instantiation.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallationInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.Properties;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationArchiveMetadataReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstallationArchiveMetadataReader.class);

	private InstallationArchiveMetadataReader() {
	}

	public static Properties extractMetadataProperties(TxhInstallationInfo installationInfo, String fileName) {
		Properties properties = new Properties();
		properties.setProperty("welvera.name", fileName);
		DateTime defaultDate = DateTime.now();
		// Both missing dates fall back to the single defaultDate taken above, so when neither is
		// set the creation and modification times are identical.
		String creationDate = (installationInfo.getCreatDate() == null) ? defaultDate.toString() : installationInfo.getCreatDate().toString();
		properties.setProperty("welvera.creationTime", creationDate);
		String modifDate = (installationInfo.getModifDate() == null) ? defaultDate.toString() : installationInfo.getModifDate().toString();
		properties.setProperty("welvera.lastModifiedTime", modifDate);
		return properties;
	}

	/**
	 * Succeeds only when the archive has an install.ini that defines welvera.name; otherwise throws
	 * InstallationValidationException.
	 */
	public static Properties extractMetadataProperties(Path installationFile) throws InstallationValidationException {
		Properties properties = getMetaDataFile(installationFile);
		if (properties == null) {
			throw new InstallationValidationException("Error in the file Zip or metadata file");
		}
		return properties;
	}

	private static Properties getMetaDataFile(Path installationFile) throws InstallationValidationException {
		if (installationFile == null) {
			LOGGER.error("The file parameter can not be null");
			// A null path raises the unchecked InvalidParameterException rather than the declared
			// validation exception.
			throw new InvalidParameterException("The file parameter can not be null");
		}
		Properties properties = null;

		// try-with-resources closes the zip file system on exit, which is safe because the
		// properties are fully copied into memory before that.
		try (FileSystem zipfs = FileSystems.newFileSystem(installationFile, null)) {

			// Get the path of the entry "install.ini" in the zip file
			Path metadataFileName = zipfs.getPath(File.separator + "install.ini");
			// Quick check that the entry exists and carries a name
			if (isInstallationFileValid(metadataFileName)) {
				properties = getMetaDataProperties(metadataFileName);
			}
		} catch (IOException e) {
			LOGGER.error("Could not create the filesystem for the existing zip file {}, due to {}",
					installationFile.toAbsolutePath(), e.getMessage(), e);
			// Any IOException while opening or reading the archive becomes a validation exception
			// for the caller.
			throw new InstallationValidationException(e);
		}
		// Null here means install.ini is missing or has no welvera.name, and the public method
		// turns that into an exception.
		return properties;
	}

	private static boolean isInstallationFileValid(Path metadataFileName) {
		boolean valid = true;
		// A missing entry still falls through to the read below, which throws and is caught, so
		// the result stays false without an early return.
		if (!Files.exists(metadataFileName)) {
			valid &= false;
		}
		try {
			Properties props = getMetaDataProperties(metadataFileName);
			// Only absence fails the check; a line such as "welvera.name=" gives an empty string
			// and passes.
			if (props.get("welvera.name") == null) {
				valid &= false;
			}
		} catch (InstallationValidationException e) {
			valid &= false;
			LOGGER.error("error occurs when loading the properties", e);
		}

		return valid;
	}

	private static Properties getMetaDataProperties(Path pathInZipfile) throws InstallationValidationException {
		try {
			byte[] propertiesByteArray = Files.readAllBytes(pathInZipfile);
			Properties props = new Properties();
			ByteArrayInputStream bais = new ByteArrayInputStream(propertiesByteArray);
			// Properties.load on a byte stream decodes ISO-8859-1 and follows the standard
			// key=value syntax.
			props.load(bais);
			return  props;
		} catch (IOException e) {
			throw new InstallationValidationException(e);
		}
	}

}
