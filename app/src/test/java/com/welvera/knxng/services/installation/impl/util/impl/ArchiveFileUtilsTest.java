/*
 * Each test activates ArchiveFileUtils with a base path inside a temporary folder. The tests then
 * check four things. Paths are built from the installation id and an extension, and the folder
 * gets created. A .txa archive is recognised by its extension, and a missing one is refused. A
 * .txh file added to an archive keeps the archive's earlier entries, and clear removes both files.
 * The installation id is read from an XML node while the stream stays readable from its first
 * byte.
 */
package com.welvera.knxng.services.installation.impl.util.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the installation files under the configured base folder: their names, the id read
 * from an archive, the .txh file added to the archive.
 */
public class ArchiveFileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ArchiveFileUtils utils;

	private String base;

	@Before
	public void configure() {
		// The base ends with the separator because the expected path is built as base plus
		// "12.txa".
		base = new File(folder.getRoot(), "installations").getAbsolutePath() + File.separator;
		utils = new ArchiveFileUtils();
		utils.activate(Collections.<String, Object> singletonMap("installations.basepath", base));
	}

	@Test
	public void installationFilesAreNamedByIdInTheConfiguredFolder() throws Exception {
		Installation installation = new Installation();
		installation.setId(Long.valueOf(12));
		assertEquals(base + "12.txa", utils.getInstallationPath(installation, ".txa"));
		// The test never creates this folder, so its presence shows the utilities made it during
		// activation or path building.
		assertTrue(new File(base).isDirectory());
		// Upper-case ".TXA" is accepted, ".txh" is refused, and a bare name "txa" with no dot is
		// refused. The check therefore looks at the extension, not merely at how the name ends.
		assertTrue(utils.isTxaFile(archive("/x/Home.TXA")));
		assertFalse(utils.isTxaFile(archive("/x/Home.txh")));
		assertFalse(utils.isTxaFile(archive("/x/txa")));
		try {
			utils.validateInput(archive(base + "missing.txa"));
			fail("an archive that does not exist was accepted");
		} catch (InstallationValidationException e) {
			// expected
		}
	}

	@Test
	public void closedTxhInstallationKeepsItsTxhFileInItsArchive() throws Exception {
		Installation installation = new Installation();
		String txa = utils.getInstallationPath(installation, ".txa");
		Files.write(new File(utils.getInstallationPath(installation, ".txh")).toPath(), "<Installation/>".getBytes(StandardCharsets.UTF_8));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(txa))) {
			// The archive already holds one entry, so addTxhFileToZip must rewrite it keeping that
			// entry while adding the .txh file.
			utils.addZipEntryToZipStream(zip, "<node/>".getBytes(StandardCharsets.UTF_8), "configuration/Installation.xml");
		}

		utils.addTxhFileToZip(installation.getId(), txa);

		// Reopening the archive checks the old entry and the new one, which is named by the
		// installation id plus ".txh".
		try (ZipFile zip = new ZipFile(txa)) {
			assertNotNull(zip.getEntry("configuration/Installation.xml"));
			assertNotNull(zip.getEntry(installation.getId() + ".txh"));
		}
		// deleting the installation removes both files
		assertTrue(utils.clear(installation));
		assertFalse(new File(txa).exists());
		assertFalse(new File(utils.getInstallationPath(installation, ".txh")).exists());
	}

	@Test
	public void archiveIdIsTheRootNameAndTheStreamIsReadAgainFromItsStart() throws Exception {
		byte[] node = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><node name=\"4711\">"
				+ "<property name=\"Id\" type=\"Long\">4711</property></node>").getBytes(StandardCharsets.UTF_8);
		// The stream is wrapped in a BufferedInputStream, which supports mark and reset. The loop
		// below reads the stream to its end after the id is extracted and compares the result with
		// the whole input. So extractInstallationId must leave the stream at its start.
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(node));
		assertEquals("4711", utils.extractInstallationId(in));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			again.write(b);
		}
		assertEquals(new String(node, StandardCharsets.UTF_8), new String(again.toByteArray(), StandardCharsets.UTF_8));
	}

	private static InstallationArchive archive(String path) {
		// The archive takes its name from the last element of the path; its date is now and its
		// last argument null.
		return new InstallationArchive(new File(path).getName(), path, DateTime.now(), null);
	}
}
