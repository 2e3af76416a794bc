/*
 * Builds small zip archives, each with a single entry, in a temporary folder, and hands their
 * paths to the reader. An archive is accepted only when its install.ini entry holds welvera.name;
 * otherwise InstallationValidationException is raised. A second test passes a TxhInstallationInfo
 * with only a creation date, plus a file name. It checks that the name, the creation time and a
 * last modification time close to now are produced as properties.
 */
package com.welvera.knxng.services.installation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What makes an uploaded file an installation archive: an install.ini that names the
 * installation, or a .txh file whose dates are taken.
 */
public class InstallationArchiveMetadataReaderTest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards, so the archives it writes never
	 * mix between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void archiveIsValidOnlyWithANamedInstallIni() throws Exception {
		Properties properties = InstallationArchiveMetadataReader.extractMetadataProperties(
				zip("install.ini", "welvera.name=Home\nwelvera.creationTime=2020-01-02T03:04:05.000Z\n").toPath());
		assertEquals("Home", properties.getProperty("welvera.name"));
		assertEquals("2020-01-02T03:04:05.000Z", properties.getProperty("welvera.creationTime"));

		// The first archive has the right entry but no name; the second has the name under another
		// entry. Both the entry name and the key are therefore required.
		refused(zip("install.ini", "welvera.description=no name\n"));
		refused(zip("other.ini", "welvera.name=Home\n"));
	}

	@Test
	public void txhInstallationIsNamedAfterItsFileWithItsDatesOrNow() {
		DateTime created = new DateTime(2015, 5, 6, 7, 8, 9, 0, DateTimeZone.UTC);
		Properties properties = InstallationArchiveMetadataReader.extractMetadataProperties(
				new TxhInstallationInfo(created, null), "Old site.txh");
		assertEquals("Old site.txh", properties.getProperty("welvera.name"));
		// The text is parsed back and moved to UTC before comparing, because DateTime.equals also
		// compares the zone.
		assertEquals(created, DateTime.parse(properties.getProperty("welvera.creationTime")).withZone(DateTimeZone.UTC));
		// a missing date is now
		long modified = DateTime.parse(properties.getProperty("welvera.lastModifiedTime")).getMillis();
		// The 60000 ms tolerance covers the time between the reader taking now and this line
		// reading the clock.
		assertEquals(System.currentTimeMillis(), modified, 60000);
	}

	private static void refused(File file) {
		try {
			InstallationArchiveMetadataReader.extractMetadataProperties(file.toPath());
			fail(file + " was taken for an installation archive");
		} catch (InstallationValidationException e) {
			// expected
		}
	}

	private File zip(String entry, String content) throws Exception {
		File file = File.createTempFile("archive", ".txa", folder.getRoot());
		// The try-with-resources closes the zip stream, which writes the archive's directory
		// before the file is returned. An unclosed archive could not be read.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.ISO_8859_1));
			zip.closeEntry();
		}
		return file;
	}
}
