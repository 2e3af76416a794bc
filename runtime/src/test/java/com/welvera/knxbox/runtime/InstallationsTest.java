/*
 * Exercises the installation, archive and installer-profile REST jobs of the shared runtime over
 * HTTP. It asserts status codes and checks the JSON answers by string search and regular
 * expressions. Tests create installations with add, open them, and in finally blocks reopen the
 * installation that was current before and delete what they made. Several tests first let
 * SimulatedBus discover products into the current installation and link a push button channel to a
 * switch actuator channel. They then check that products and link survive export, upload, .txh
 * import, copy and reopening. Archives are built or rewritten locally with java.util.zip and DOM
 * and sent back through the upload job.
 */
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
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The jobs of /v1/system/installations, /v1/system/installationarchives and /v1/system/profil, as
 * the web UI calls them. Each test leaves the installation that was current before it current
 * again, and deletes the installations it made.
 */
public class InstallationsTest {

	private static final String INSTALLATIONS = "/services/v1/system/installations";
	private static final String ARCHIVES = "/services/v1/system/installationarchives";
	private static final String PROFIL = "/services/v1/system/profil";
	private static final String LINKS = "/services/v1/easy/links";
	private static final String LINKS_SET = "/services/v1/easy/linksset";

	/**
	 * Matches an id written as a quoted, possibly negative integer, such as "id":"-17", with any
	 * spacing around the colon; group 1 holds the digits.
	 */
	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"(-?\\d+)\"");

	@Test
	public void installationIsAddedReadListedAndUpdated() throws Exception {
		KnxBoxRuntime runtime = runtime();
		// Sent with a client, an address and a dated journal entry so that the read-back can check
		// nested fields.
		String id = add(runtime, "{\"name\":\"Inst read\",\"description\":\"first\",\"projectnumber\":\"P-12\","
				+ "\"client\":{\"name\":\"Dupont\",\"email\":\"d@x.fr\",\"address\":{\"first\":\"1 rue Haute\",\"postalcode\":\"67000\",\"city\":\"Strasbourg\"}},"
				+ "\"journal\":[{\"date\":\"2020-01-02T03:04:05.000Z\",\"comments\":\"site visit\"}]}");
		try {
			String read = ok(runtime.call("GET", INSTALLATIONS + "/" + id, null));
			assertTrue(read, read.contains("\"name\":\"Inst read\"") && read.contains("\"projectnumber\":\"P-12\""));
			assertTrue(read, read.contains("\"city\":\"Strasbourg\"") && read.contains("\"comments\":\"site visit\""));
			// A new installation is not current and gets a creation date it was not sent.
			assertTrue(read, read.contains("\"iscurrent\":false") && read.contains("\"creationdate\""));

			// the list by ids leaves out an unknown id
			String listed = ok(runtime.call("GET", INSTALLATIONS + "?id=" + id + "&id=12345", null));
			// Exactly one "id": key in the answer means the unknown 12345 contributed nothing.
			assertEquals(listed, 1, count(listed, "\"id\":"));

			// the UI sends the installation back whole; a memo written without a date gets one
			String updated = ok(runtime.call("PUT", INSTALLATIONS + "/" + id, "{\"name\":\"Inst read 2\",\"description\":\"second\","
					+ "\"journal\":[{\"date\":\"2020-01-02T03:04:05.000Z\",\"comments\":\"site visit\"},{\"comments\":\"wired\"}]}"));
			assertTrue(updated, updated.contains("\"name\":\"Inst read 2\""));
			// The second memo, sent without a date, comes back with one that starts with four
			// digits and a dash, placed before its comments.
			assertTrue(updated, updated.matches("(?s).*\\{\"date\":\"\\d{4}-[^\"]+\",\"comments\":\"wired\"\\}.*"));
			String all = ok(runtime.call("GET", INSTALLATIONS, null));
			assertTrue(all, all.contains("\"name\":\"Inst read 2\"") && all.contains("\"description\":\"second\""));

			// the status of the current installation on the bus answers
			String onBus = ok(runtime.call("GET", INSTALLATIONS + "/iscurrentonbus", null));
			// The answer is a single object whose value is 0, 1 or 2.
			assertTrue(onBus, onBus.matches("\\{\"iscurrentinstallationonbus\":[012]\\}"));
		} finally {
			delete(runtime, id);
		}
	}

	@Test
	public void installationWithoutNameOrUnknownIsRefused() throws Exception {
		KnxBoxRuntime runtime = runtime();
		// Counted before and after to show that the refused POSTs add nothing.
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
		// Stays null if the copy fails; delete skips null.
		String copyId = null;
		try {
			String copy = ok(runtime.call("POST", INSTALLATIONS + "/" + id + "/copy", null));
			copyId = id(copy);
			assertNotEquals(id, copyId);
			// The name, client and journal carry over to the copy, which is not current.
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
		// Discovery on the simulated bus fills the current installation with the three products
		// asserted at the end.
		String products = SimulatedBus.discovered(runtime);
		assertTrue(products, products.contains("0009A1000001"));
		// Kept so that it can be reopened in finally and compared at the end.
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
			// Deleted only after the previous installation is open again, so it is no longer
			// current.
			delete(runtime, id);
		}
		// Back in the previous installation, all three discovered products are listed again.
		assertEquals(previous, id(ok(runtime.call("GET", INSTALLATIONS + "/current", null))));
		String back = ok(runtime.call("GET", "/services/v1/easy/products/", null, "language", "en"));
		assertTrue(back, back.contains("0009A1000001") && back.contains("0009A1000002") && back.contains("0009A1000003"));
	}

	@Test
	public void currentInstallationIsExportedOverHttpAndToTheUsbStick() throws Exception {
		KnxBoxRuntime runtime = runtime();
		// current opens an installation if none is open, so previous is always an id to return to.
		String previous = current(runtime);
		String id = add(runtime, "{\"name\":\"Inst export\",\"description\":\"to save\"}");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/open", null).status);
			KnxBoxRuntime.Answer archive = runtime.call("POST", INSTALLATIONS + "/" + id + "/exporthttp", null);
			assertEquals(200, archive.status);
			// a zip with the installation's node and its metadata, as the import reads them
			assertTrue(archive.body.startsWith("PK"));
			assertTrue(archive.body.contains("configuration/Installation.xml") && archive.body.contains("install.ini"));
			// Exporting stamps the installation with a last export date.
			assertTrue(ok(runtime.call("GET", INSTALLATIONS + "/" + id, null)).contains("\"lastdateexport\""));

			// the USB stick (a folder of the data folder): the archive is written there and offered
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/exportusb", null).status);
			// The file on the stick is named after the installation, with .txa added.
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
		// A fresh number for each run, so the first upload can keep the id it brings.
		String archivedId = String.valueOf(System.nanoTime());
		File archive = archive(archivedId, "Inst archived");
		String uploaded = null;
		String again = null;
		String imported = null;
		try {
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", archive, "filename", "Inst archived.txa").status);
			uploaded = idOfName(runtime, "Inst archived");
			// The archive's own id is kept while it is free.
			assertEquals(archivedId, uploaded);
			assertTrue(ok(runtime.call("GET", INSTALLATIONS + "/" + uploaded, null)).contains("\"iscurrent\":false"));

			// the same archive again: its id and name are taken, it gets new ones
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", archive, "filename", "Inst archived.txa").status);
			// The repeated upload gets the name with " (1)" added and a different id.
			again = idOfName(runtime, "Inst archived (1)");
			assertNotEquals(archivedId, again);
			// the installation already there keeps what it was (the archive's node says current)
			String all = ok(runtime.call("GET", INSTALLATIONS, null));
			// The archive's node says Current=true, yet at most one installation is current after
			// the import.
			assertTrue(all, count(all, "\"iscurrent\":true") <= 1);
			assertTrue(ok(runtime.call("GET", INSTALLATIONS + "/" + uploaded, null)).contains("\"iscurrent\":false"));

			// imported from a path of the box (as from the USB stick's list)
			assertEquals(204, runtime.call("POST", ARCHIVES + "/import", "{\"filename\":\"" + archive.getName()
					+ "\",\"filepath\":\"" + archive.getAbsolutePath() + "\",\"extension\":\".txa\"}").status);
			imported = idOfName(runtime, "Inst archived (2)");

			// a file that is no archive adds nothing
			File broken = File.createTempFile("inst-broken", ".txa");
			// A .txa file holding plain text fails the upload with 500, and the count of ids stays
			// the same.
			Files.write(broken.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
			int before = count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":");
			assertEquals(500, runtime.upload(ARCHIVES + "/upload", broken, "filename", "broken.txa").status);
			assertEquals(before, count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":"));
			broken.delete();
		} finally {
			// Each delete skips ids that were never set.
			delete(runtime, uploaded);
			delete(runtime, again);
			delete(runtime, imported);
			archive.delete();
		}
	}

	@Test
	public void txhInstallationIsImportedAndOpenedWithItsProductsChannelsAndLink() throws Exception {
		KnxBoxRuntime runtime = runtime();
		// The discovered products and the current installation come first; link then joins push
		// button channel 4 to switch actuator channel 2 in it.
		String previous = discoveredAndCurrent(runtime);
		String button = link(runtime);
		// Its export is the source from which txh builds the .txh file.
		File archive = exportHttp(runtime, previous);
		File txh = txh(archive, false);
		String id = null;
		try {
			// the switch actuator, the push button, their channels and their link
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", txh, "filename", "Old site.txh").status);
			// named after its file
			id = idOfName(runtime, "Old site.txh");
			// The installation takes the upload's file name, extension included.
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + id + "/open", null).status);
			String products = products(runtime);
			assertTrue(products, products.contains(LinksTest.SWITCH_ACTUATOR) && products.contains(LinksTest.PUSH_BUTTON));
			// txh left out the third product, so the opened installation lacks it.
			assertFalse(products, products.contains("0009A1000003"));
			// their channels, found by product and index
			LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 2);
			LinksTest.channelOf(runtime, LinksTest.PUSH_BUTTON, 4);
			LinksTest.awaitLink(runtime, button, 1);

			// a .txh file with a part the import does not know, or that does not parse, adds nothing
			int before = count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":");
			// txh with an unknown part writes a new temp file, whose upload fails with 500.
			assertEquals(500, runtime.upload(ARCHIVES + "/upload", txh(archive, true), "filename", "Other.txh").status);
			// The first .txh file is overwritten with unterminated XML, which cannot be parsed.
			Files.write(txh.toPath(), "<Installation".getBytes(StandardCharsets.UTF_8));
			assertEquals(500, runtime.upload(ARCHIVES + "/upload", txh, "filename", "Broken.txh").status);
			assertEquals(before, count(ok(runtime.call("GET", INSTALLATIONS, null)), "\"id\":"));
		} finally {
			// The previous installation is reopened before unlinking, so the link is removed where
			// it was made.
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
			unlink(runtime, button);
			delete(runtime, id);
		}
	}

	@Test
	public void linkIsThereAgainAfterAnotherInstallationWasOpened() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = discoveredAndCurrent(runtime);
		String button = link(runtime);
		String other = add(runtime, "{\"name\":\"Inst other\"}");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + other + "/open", null).status);
			// The other installation is new and holds no links.
			assertEquals("[]", ok(runtime.call("GET", LINKS, null)).trim());
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
			// Reopened, the previous installation shows the button's link again.
			LinksTest.awaitLink(runtime, button, 1);
		} finally {
			runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null);
			unlink(runtime, button);
			delete(runtime, other);
		}
	}

	@Test
	public void exportedArchiveIsUploadedAndOpensWithItsProductsAndLink() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = discoveredAndCurrent(runtime);
		String button = link(runtime);
		String uploaded = null;
		try {
			File archive = exportHttp(runtime, previous);
			// Taken just before the upload so that newId can find the added installation whatever
			// its name.
			String before = ok(runtime.call("GET", INSTALLATIONS, null));
			assertEquals(204, runtime.upload(ARCHIVES + "/upload", archive, "filename", "Exported.txa").status);
			uploaded = newId(before, ok(runtime.call("GET", INSTALLATIONS, null)));
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + uploaded + "/open", null).status);
			String products = products(runtime);
			// Unlike the .txh file, the uploaded export keeps the third product as well.
			assertTrue(products, products.contains(LinksTest.SWITCH_ACTUATOR) && products.contains("0009A1000003"));
			LinksTest.awaitLink(runtime, button, 1);
		} finally {
			runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null);
			unlink(runtime, button);
			delete(runtime, uploaded);
		}
	}

	@Test
	public void closedInstallationIsExportedFromItsOwnArchive() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = discoveredAndCurrent(runtime);
		// The name, taken from the first "name" field of the answer, gives the file name on the
		// USB stick.
		String name = name(ok(runtime.call("GET", INSTALLATIONS + "/" + previous, null)));
		String other = add(runtime, "{\"name\":\"Inst open meanwhile\"}");
		File usb = new File(runtime.getDataDir(), "usb/" + name + ".txa");
		try {
			// Opening another installation closes the previous one before it is exported.
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + other + "/open", null).status);
			// The closed installation's Products.xml still holds both linked products.
			String exported = entry(exportHttp(runtime, previous), "configuration/Products.xml");
			assertTrue(exported, exported.contains(LinksTest.SWITCH_ACTUATOR) && exported.contains(LinksTest.PUSH_BUTTON));
			// on the USB stick, a copy
			usb.delete();
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/exportusb", null).status);
			assertTrue(entry(usb, "configuration/Products.xml").contains(LinksTest.SWITCH_ACTUATOR));

			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
			String products = products(runtime);
			assertTrue(products, products.contains(LinksTest.SWITCH_ACTUATOR) && products.contains(LinksTest.PUSH_BUTTON));
		} finally {
			runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null);
			delete(runtime, other);
			usb.delete();
		}
	}

	@Test
	public void copyOfTheCurrentInstallationOpensWithItsProducts() throws Exception {
		KnxBoxRuntime runtime = runtime();
		String previous = discoveredAndCurrent(runtime);
		String copy = null;
		try {
			copy = id(ok(runtime.call("POST", INSTALLATIONS + "/" + previous + "/copy", null)));
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + copy + "/open", null).status);
			String products = products(runtime);
			assertTrue(products, products.contains(LinksTest.SWITCH_ACTUATOR) && products.contains(LinksTest.PUSH_BUTTON));
		} finally {
			runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null);
			delete(runtime, copy);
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
			// The deleted installation was closed first, so none is current and current answers
			// 204 with no body.
			assertEquals(204, runtime.call("GET", INSTALLATIONS + "/current", null).status);
			assertEquals(500, runtime.call("GET", INSTALLATIONS + "/" + id, null).status);
			assertFalse(ok(runtime.call("GET", INSTALLATIONS, null)).contains("\"id\":\"" + id + "\""));
		} finally {
			// Reopening previous makes an installation current again for the tests that follow.
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + previous + "/open", null).status);
		}
	}

	@Test
	public void installerProfileIsAddedReadUpdatedAndDeleted() throws Exception {
		KnxBoxRuntime runtime = runtime();
		// DELETE clears any profile left by earlier tests; GET then answers 204 because there is
		// none.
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
		// An update with an empty name is refused, and the stored company stays as last updated.
		assertEquals(400, runtime.call("PUT", PROFIL, "{\"name\":\"\"}").status);
		assertTrue(ok(runtime.call("GET", PROFIL, null)).contains("\"company\":\"Elec SARL\""));

		assertEquals(204, runtime.call("DELETE", PROFIL, null).status);
		assertEquals(204, runtime.call("GET", PROFIL, null).status);
		// With no profile, PUT answers 409 instead of creating one.
		assertEquals(409, runtime.call("PUT", PROFIL, "{\"name\":\"Nobody\"}").status);
	}

	// ------------------------------------------------------------------ helpers

	private static KnxBoxRuntime runtime() throws Exception {
		// Waits up to 60 s for each of the two resources to answer 200, then up to 60 s more while
		// the profile resource still answers 404; any other status ends that wait.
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
		// Fails with the whole answer as message unless the status is 200.
		assertEquals(answer.toString(), 200, answer.status);
		return answer.body;
	}

	private static String add(KnxBoxRuntime runtime, String json) throws IOException {
		return id(ok(runtime.call("POST", INSTALLATIONS, json)));
	}

	private static void delete(KnxBoxRuntime runtime, String id) throws IOException {
		// A null id, for something never made, is skipped; the status of the DELETE is not
		// checked.
		if (id != null) {
			runtime.call("DELETE", INSTALLATIONS + "/" + id, null);
		}
	}

	/** The first id of a JSON answer. */
	private static String id(String json) {
		Matcher matcher = ID.matcher(json);
		// Fails when the body has no id at all.
		assertTrue(json, matcher.find());
		return matcher.group(1);
	}

	/** The id of the current installation; one is made current when there is none, as the UI does. */
	private static String current(KnxBoxRuntime runtime) throws Exception {
		SimulatedBus.openInstallation(runtime);
		return id(ok(runtime.call("GET", INSTALLATIONS + "/current", null)));
	}

	/** The id of the current installation, the one of the discovered products. */
	private static String discoveredAndCurrent(KnxBoxRuntime runtime) throws Exception {
		SimulatedBus.discovered(runtime);
		return current(runtime);
	}

	/** Links push button channel 4 to switch actuator channel 2; returns the push button channel. */
	private static String link(KnxBoxRuntime runtime) throws Exception {
		String button = LinksTest.channelOf(runtime, LinksTest.PUSH_BUTTON, 4);
		String light = LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 2);
		// One link set with the button channel as input and the light channel as the only output;
		// awaitLink with 1 follows.
		ok(runtime.call("POST", LINKS_SET, "[{\"inputids\":[\"" + button + "\"],\"outputids\":[\"" + light + "\"]}]"));
		LinksTest.awaitLink(runtime, button, 1);
		return button;
	}

	private static void unlink(KnxBoxRuntime runtime, String button) throws Exception {
		// The same link set with no outputs; awaitLink with 0 follows.
		runtime.call("POST", LINKS_SET, "[{\"inputids\":[\"" + button + "\"],\"outputids\":[]}]");
		LinksTest.awaitLink(runtime, button, 0);
	}

	private static String products(KnxBoxRuntime runtime) throws IOException {
		return ok(runtime.call("GET", "/services/v1/easy/products/", null, "language", "en"));
	}

	/** The archive of the installation, downloaded. */
	private static File exportHttp(KnxBoxRuntime runtime, String id) throws IOException {
		KnxBoxRuntime.Answer archive = runtime.call("POST", INSTALLATIONS + "/" + id + "/exporthttp", null);
		assertEquals(200, archive.status);
		// Kept in a temp file that is removed when the JVM exits, because ZipFile reads from a
		// file.
		File file = File.createTempFile("inst-export", ".txa");
		file.deleteOnExit();
		// Written from the answer's bytes, not from its body text.
		Files.write(file.toPath(), archive.bytes);
		return file;
	}

	/** The text of an entry of a zip, empty when it has none. */
	private static String entry(File zip, String name) throws IOException {
		try (ZipFile file = new ZipFile(zip)) {
			ZipEntry entry = file.getEntry(name);
			// The \A delimiter makes next() return the whole stream as one token; an entry that
			// exists but is empty would make next() throw NoSuchElementException.
			return entry == null ? "" : new Scanner(file.getInputStream(entry), "UTF-8").useDelimiter("\\A").next();
		}
	}

	/**
	 * A .txh file of the archive's switch actuator, push button, their channels and their link: the
	 * parts as the archive holds them, in the root element with the dates; with a part the import
	 * does not know when asked.
	 */
	private static File txh(File archive, boolean unknownPart) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document txh = builder.newDocument();
		Element root = (Element) txh.appendChild(txh.createElement("Installation"));
		root.setAttribute("CreatDate", "2015-05-06T07:08:09.000Z");
		try (ZipFile zip = new ZipFile(archive)) {
			// For each part, the root element of configuration/<part>.xml in the archive is
			// imported whole as a child of the new root.
			for (String part : new String[] { "Products", "Channels", "GroupLinks" }) {
				Node node = root.appendChild(txh.importNode(builder.parse(zip.getInputStream(zip.getEntry("configuration/" + part
						+ ".xml"))).getDocumentElement(), true));
				// Children whose text mentions 0009A1000003 are removed; next is read first
				// because a removed node has no next sibling.
				for (Node entity = node.getFirstChild(), next; entity != null; entity = next) {
					next = entity.getNextSibling();
					if (entity.getTextContent().contains("0009A1000003")) {
						node.removeChild(entity);
					}
				}
			}
		}
		if (unknownPart) {
			((Element) root.appendChild(txh.createElement("node"))).setAttribute("name", "Relearning");
		}
		File file = File.createTempFile("inst-txh", ".txh");
		file.deleteOnExit();
		// A default Transformer writes the DOM to the file as XML.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(txh), new StreamResult(file));
		return file;
	}

	/** The id in the second list of installations that the first does not hold. */
	private static String newId(String before, String after) {
		// Walks the ids of the second list in order and returns the first one that the first list
		// lacks as "id":"<id>"; if there is none, it throws AssertionError with the second list.
		Matcher matcher = ID.matcher(after);
		while (matcher.find()) {
			if (!before.contains("\"id\":\"" + matcher.group(1) + "\"")) {
				return matcher.group(1);
			}
		}
		throw new AssertionError(after);
	}

	private static String name(String json) {
		Matcher matcher = Pattern.compile("\"name\":\"([^\"]*)\"").matcher(json);
		assertTrue(json, matcher.find());
		return matcher.group(1);
	}

	/** The id of the only installation of that name. */
	private static String idOfName(KnxBoxRuntime runtime, String name) throws IOException {
		String all = ok(runtime.call("GET", INSTALLATIONS, null));
		// Needs "id" directly followed by "name" with no spacing between them. Pattern.quote makes
		// names such as Inst archived (1) match literally, and a second match fails the test.
		Matcher matcher = Pattern.compile("\"id\":\"(-?\\d+)\",\"name\":\"" + Pattern.quote(name) + "\"").matcher(all);
		assertTrue(all, matcher.find());
		String id = matcher.group(1);
		assertFalse(all, matcher.find());
		return id;
	}

	private static int count(String text, String part) {
		int count = 0;
		// Counts each position where part starts, searching again from one past every hit; "aaa"
		// holds "aa" twice.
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
			// A node named by the id, with Id, Name, Current set to true and a CreationDate; id
			// and name go in as given, with no escaping.
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><node name=\"" + id + "\">"
					+ "<property name=\"Id\" type=\"Long\">" + id + "</property>"
					+ "<property name=\"Name\" type=\"String\">" + name + "</property>"
					+ "<property name=\"Current\" type=\"Boolean\">true</property>"
					+ "<property name=\"CreationDate\" type=\"String\">2019-03-04T05:06:07.000Z</property></node>")
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("install.ini"));
			// The metadata is key=value lines, encoded as ISO-8859-1.
			zip.write(("welvera.name=" + name + "\nwelvera.type=TXA100\nwelvera.state=OK\n").getBytes(StandardCharsets.ISO_8859_1));
			zip.closeEntry();
		}
		return file;
	}
}
