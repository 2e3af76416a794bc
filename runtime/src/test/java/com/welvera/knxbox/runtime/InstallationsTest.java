package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The jobs of /v1/system/installations, /v1/system/installationarchives and /v1/system/profil, as
 * the web UI calls them. Each test leaves the installation that was current before it current
 * again, and deletes the installations it made.
 */
public class InstallationsTest {

	private static final String INSTALLATIONS = "/services/v1/system/installations";
	private static final String ARCHIVES = "/services/v1/system/installationarchives";
	private static final String PROFIL = "/services/v1/system/profil";

	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"(-?\\d+)\"");

	@Test
	public void installationIsAddedReadListedAndUpdated() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String id = add(runtime, "{\"name\":\"Inst read\",\"description\":\"first\",\"projectnumber\":\"P-12\","
				+ "\"client\":{\"name\":\"Dupont\",\"email\":\"d@x.fr\",\"address\":{\"first\":\"1 rue Haute\",\"postalcode\":\"67000\",\"city\":\"Strasbourg\"}},"
				+ "\"journal\":[{\"date\":\"2020-01-02T03:04:05.000Z\",\"comments\":\"site visit\"}]}");
		try {
			String read = ok(runtime.call("GET", INSTALLATIONS + "/" + id, null));
			assertTrue(read, read.contains("\"name\":\"Inst read\"") && read.contains("\"projectnumber\":\"P-12\""));
			assertTrue(read, read.contains("\"city\":\"Strasbourg\"") && read.contains("\"comments\":\"site visit\""));
			assertTrue(read, read.contains("\"iscurrent\":false") && read.contains("\"creationdate\""));

			// the list by ids leaves out an unknown id
			String listed = ok(runtime.call("GET", INSTALLATIONS + "?id=" + id + "&id=12345", null));
			assertEquals(listed, 1, count(listed, "\"id\":"));

			// the UI sends the installation back whole; a memo written without a date gets one
			String updated = ok(runtime.call("PUT", INSTALLATIONS + "/" + id, "{\"name\":\"Inst read 2\",\"description\":\"second\","
					+ "\"journal\":[{\"date\":\"2020-01-02T03:04:05.000Z\",\"comments\":\"site visit\"},{\"comments\":\"wired\"}]}"));
			assertTrue(updated, updated.contains("\"name\":\"Inst read 2\""));
			assertTrue(updated, updated.matches("(?s).*\\{\"date\":\"\\d{4}-[^\"]+\",\"comments\":\"wired\"\\}.*"));
			String all = ok(runtime.call("GET", INSTALLATIONS, null));
			assertTrue(all, all.contains("\"name\":\"Inst read 2\"") && all.contains("\"description\":\"second\""));

			// the status of the current installation on the bus answers
			String onBus = ok(runtime.call("GET", INSTALLATIONS + "/iscurrentonbus", null));
			assertTrue(onBus, onBus.matches("\\{\"iscurrentinstallationonbus\":[012]\\}"));
		} finally {
			delete(runtime, id);
		}
	}

	@Test
	public void installationWithoutNameOrUnknownIsRefused() throws Exception {
		KnxBoxRuntime runtime = runtime();
		int before = count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":");
		assertEquals(500, runtime.call("POST", INSTALLATIONS, "{\"name\":\"\"}").status);
		assertEquals(500, runtime.call("POST", INSTALLATIONS, "{\"description\":\"no name\"}").status);
		assertEquals(before, count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":"));
		// an unknown installation is an error too
		assertEquals(500, runtime.call("GET", INSTALLATIONS + "/12345", null).status);
		assertEquals(500, runtime.call("DELETE", INSTALLATIONS + "/12345", null).status);
	}

	@Test
	public void installationIsCopiedUnderANewId() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String id = add(runtime, "{\"name\":\"Inst copy\",\"client\":{\"name\":\"Martin\"},\"journal\":[{\"comments\":\"memo\"}]}");
		String copyId = null;
		try {
			String copy = ok(runtime.call("POST", INSTALLATIONS + "/" + id + "/copy", null));
			copyId = id(copy);
			assertNotEquals(id, copyId);
			assertTrue(copy, copy.contains("\"name\":\"Inst copy\"") && copy.contains("\"name\":\"Martin\"")
					&& copy.contains("\"comments\":\"memo\"") && copy.contains("\"iscurrent\":false"));
			assertEquals(200, runtime.call("GET", INSTALLATIONS + "/" + copyId, null).status);
			assertEquals(500, runtime.call("POST", INSTALLATIONS + "/12345/copy", null).status);
		} finally {
			delete(runtime, id);
			delete(runtime, copyId);
		}
	}

	@Test
	public void openedInstallationIsTheOneTheEasyServicesWorkIn() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String products = SimulatedBus.discovered(runtime);
		assertTrue(products, products.contains("0009A1000001"));
		String previous = id(ok(runtime.call("GET", INSTALLATIONS + "/current", null)));
		String id = add(runtime, "{\"name\":\"Inst open\"}");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/open", null).status);
			String current = ok(runtime.call("GET", INSTALLATIONS + "/current", null));
			assertEquals(id, id(current));
			assertTrue(current, current.contains("\"iscurrent\":true"));
			// the new installation holds no product yet
			assertEquals("[]", ok(runtime.call("GET", "/services/v1/easy/products/", null, "language", "en")).trim());
		} finally {
			// opening the previous one again brings back its products from its archive
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
			delete(runtime, id);
		}
		assertEquals(previous, id(ok(runtime.call("GET", INSTALLATIONS + "/current", null))));
		String back = ok(runtime.call("GET", "/services/v1/easy/products/", null, "language", "en"));
		assertTrue(back, back.contains("0009A1000001") && back.contains("0009A1000002") && back.contains("0009A1000003"));
	}

	@Test
	public void currentInstallationIsExportedOverHttpAndToTheUsbStick() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = current(runtime);
		String id = add(runtime, "{\"name\":\"Inst export\",\"description\":\"to save\"}");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/open", null).status);
			KnxBoxRuntime.Answer archive = runtime.call("POST", INSTALLATIONS + "/" + id + "/exporthttp", null);
			assertEquals(200, archive.status);
			// a zip with the installation's node and its metadata, as the import reads them
			assertTrue(archive.body.startsWith("PK"));
			assertTrue(archive.body.contains("configuration/Installation.xml") && archive.body.contains("install.ini"));
			assertTrue(ok(runtime.call("GET", INSTALLATIONS + "/" + id, null)).contains("\"lastdateexport\""));

			// the USB stick (a folder of the data folder): the archive is written there and offered
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/exportusb", null).status);
			assertTrue(new java.io.File(runtime.getDataDir(), "usb/Inst export.txa").isFile());
			assertTrue(ok(runtime.call("GET", ARCHIVES, null)).contains("\"filename\":\"Inst export.txa\""));
		} finally {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
			delete(runtime, id);
		}
	}

	@Test
	public void archiveIsUploadedAndImportedAsNewInstallations() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String archivedId = String.valueOf(System.nanoTime());
		File archive = archive(archivedId, "Inst archived");
		String uploaded = null;
		String again = null;
		String imported = null;
		try {
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", archive, "filename", "Inst archived.txa").status);
			uploaded = idOfName(runtime, "Inst archived");
			assertEquals(archivedId, uploaded);
			assertTrue(ok(runtime.call("GET", INSTALLATIONS + "/" + uploaded, null)).contains("\"iscurrent\":false"));

			// the same archive again: its id and name are taken, it gets new ones
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", archive, "filename", "Inst archived.txa").status);
			again = idOfName(runtime, "Inst archived (1)");
			assertNotEquals(archivedId, again);
			// the installation already there keeps what it was (the archive's node says current)
			String all = ok(runtime.call("GET", INSTALLATIONS, null));
			assertTrue(all, count(all, "\"iscurrent\":true") <= 1);
			assertTrue(ok(runtime.call("GET", INSTALLATIONS + "/" + uploaded, null)).contains("\"iscurrent\":false"));

			// imported from a path of the box (as from the USB stick's list)
			assertEquals(204, runtime.call("POST", ARCHIVES + "/import", "{\"filename\":\"" + archive.getName()
					+ "\",\"filepath\":\"" + archive.getAbsolutePath() + "\",\"extension\":\".txa\"}").status);
			imported = idOfName(runtime, "Inst archived (2)");

			// a file that is no archive adds nothing
			File broken = File.createTempFile("inst-broken", ".txa");
			Files.write(broken.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
			int before = count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":");
			assertEquals(500, runtime.upload(ARCHIVES + "/upload", broken, "filename", "broken.txa").status);
			assertEquals(before, count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":"));
			broken.delete();
		} finally {
			delete(runtime, uploaded);
			delete(runtime, again);
			delete(runtime, imported);
			archive.delete();
		}
	}

	@Test
	public void txhInstallationIsImportedAndOpened() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = current(runtime);
		File txh = File.createTempFile("inst-txh", ".txh");
		Files.write(txh.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Installation CreatDate=\"2015-05-06T07:08:09.000Z\" ModifDate=\"2016-01-02T03:04:05.000Z\"/>\n")
				.getBytes(StandardCharsets.UTF_8));
		String id = null;
		try {
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", txh, "filename", "Old site.txh").status);
			// named after its file
			id = idOfName(runtime, "Old site.txh");
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/open", null).status);
			assertEquals(id, id(ok(runtime.call("GET", INSTALLATIONS + "/current", null))));

			// a .txh file that does not parse adds nothing
			Files.write(txh.toPath(), "<Installation".getBytes(StandardCharsets.UTF_8));
			int before = count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":");
			assertEquals(500, runtime.upload(ARCHIVES + "/upload", txh, "filename", "Broken.txh").status);
			assertEquals(before, count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":"));
		} finally {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
			delete(runtime, id);
			txh.delete();
		}
	}

	@Test
	public void deletedCurrentInstallationIsClosedFirst() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = current(runtime);
		String id = add(runtime, "{\"name\":\"Inst delete\"}");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/open", null).status);
			assertEquals(204, runtime.call("DELETE", INSTALLATIONS + "/" + id, null).status);
			assertEquals(204, runtime.call("GET", INSTALLATIONS + "/current", null).status);
			assertEquals(500, runtime.call("GET", INSTALLATIONS + "/" + id, null).status);
			assertFalse(ok(runtime.call("GET", INSTALLATIONS, null)).contains("\"id\":\"" + id + "\""));
		} finally {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
		}
	}

	@Test
	public void installerProfileIsAddedReadUpdatedAndDeleted() throws Exception {
		KnxBoxRuntime runtime = runtime();
		assertEquals(204, runtime.call("DELETE", PROFIL, null).status);
		assertEquals(204, runtime.call("GET", PROFIL, null).status);
		// a profile without a name is refused
		assertEquals(400, runtime.call("POST", PROFIL, "{\"name\":\" \"}").status);

		String added = ok(runtime.call("POST", PROFIL, "{\"name\":\"Jean Installer\",\"company\":\"Elec SA\","
				+ "\"phonenumber\":\"0102\",\"address\":{\"city\":\"Lyon\",\"country\":\"FR\"}}"));
		assertTrue(added, added.contains("\"id\":\"") && added.contains("\"company\":\"Elec SA\""));
		// there is one profile: a second one is a conflict
		assertEquals(409, runtime.call("POST", PROFIL, "{\"name\":\"Other\"}").status);
		String read = ok(runtime.call("GET", PROFIL, null));
		assertTrue(read, read.contains("\"name\":\"Jean Installer\"") && read.contains("\"city\":\"Lyon\""));

		String updated = ok(runtime.call("PUT", PROFIL, "{\"name\":\"Jean Installer\",\"company\":\"Elec SARL\"}"));
		assertTrue(updated, updated.contains("\"company\":\"Elec SARL\""));
		assertEquals(400, runtime.call("PUT", PROFIL, "{\"name\":\"\"}").status);
		assertTrue(ok(runtime.call("GET", PROFIL, null)).contains("\"company\":\"Elec SARL\""));

		assertEquals(204, runtime.call("DELETE", PROFIL, null).status);
		assertEquals(204, runtime.call("GET", PROFIL, null).status);
		assertEquals(409, runtime.call("PUT", PROFIL, "{\"name\":\"Nobody\"}").status);
	}

	// ------------------------------------------------------------------ helpers

	private static KnxBoxRuntime runtime() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		ok(runtime.await(INSTALLATIONS, 200, 60000));
		ok(runtime.await(ARCHIVES, 200, 60000));
		long end = System.currentTimeMillis() + 60000;
		while (runtime.call("GET", PROFIL, null).status == 404 && System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		return runtime;
	}

	private static String ok(KnxBoxRuntime.Answer answer) {
		assertEquals(answer.toString(), 200, answer.status);
		return answer.body;
	}

	private static String add(KnxBoxRuntime runtime, String json) throws IOException {
		return id(ok(runtime.call("POST", INSTALLATIONS, json)));
	}

	private static void delete(KnxBoxRuntime runtime, String id) throws IOException {
		if (id != null) {
			runtime.call("DELETE", INSTALLATIONS + "/" + id, null);
		}
	}

	/** The first id of a JSON answer. */
	private static String id(String json) {
		Matcher matcher = ID.matcher(json);
		assertTrue(json, matcher.find());
		return matcher.group(1);
	}

	/** The id of the current installation; one is made current when there is none, as the UI does. */
	private static String current(KnxBoxRuntime runtime) throws Exception {
		SimulatedBus.openInstallation(runtime);
		return id(ok(runtime.call("GET", INSTALLATIONS + "/current", null)));
	}

	/** The id of the only installation of that name. */
	private static String idOfName(KnxBoxRuntime runtime, String name) throws IOException {
		String all = ok(runtime.call("GET", INSTALLATIONS, null));
		Matcher matcher = Pattern.compile("\"id\":\"(-?\\d+)\",\"name\":\"" + Pattern.quote(name) + "\"").matcher(all);
		assertTrue(all, matcher.find());
		String id = matcher.group(1);
		assertFalse(all, matcher.find());
		return id;
	}

	private static int count(String text, String part) {
		int count = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			count++;
		}
		return count;
	}

	/**
	 * An installation archive as another box exports it: the installation's node and the metadata,
	 * no configuration of products.
	 */
	private static File archive(String id, String name) throws IOException {
		File file = File.createTempFile("inst-archive", ".txa");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("configuration/Installation.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><node name=\"" + id + "\">"
					+ "<property name=\"Id\" type=\"Long\">" + id + "</property>"
					+ "<property name=\"Name\" type=\"String\">" + name + "</property>"
					+ "<property name=\"Current\" type=\"Boolean\">true</property>"
					+ "<property name=\"CreationDate\" type=\"String\">2019-03-04T05:06:07.000Z</property></node>")
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("install.ini"));
			zip.write(("welvera.name=" + name + "\nwelvera.type=TXA100\nwelvera.state=OK\n").getBytes(StandardCharsets.ISO_8859_1));
			zip.closeEntry();
		}
		return file;
	}
}
