/*
 * Exercises the simulator's HTTP jobs on the sample simulation, which SimulatedBus.discovered
 * imports and discovers once per JVM, so each test calls it first. The tests list the imported
 * products, export then reset then import the export again, refuse an upload that is no
 * simulation, and unplug and replug one product. Product lists are compared through sorted, which
 * makes the order of the answer irrelevant; serials and idOf read values out of the JSON with
 * regular expressions.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The simulator's jobs of /v1/system/simulation.
 */
public class SimulatorTest {

	private static final String SIMULATION = "/services/v1/system/simulation";

	@Test
	public void importedSampleListsItsProducts() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		KnxBoxRuntime.Answer products = runtime.call("GET", SIMULATION + "/products", null, "language", "en");
		assertEquals(products.toString(), 200, products.status);
		// five TP and two RF products of the catalog, and the coupler
		assertEquals(products.body, 8, serials(products.body).size());
		assertTrue(products.body, products.body.contains("\"serialnumber\":\"0009B1000001\",\"catalogid\":\"0009B0010100\""));
		// The (?s) flag lets .* cross line breaks, and [^}]* keeps the coupler flag inside the
		// same object as that serial.
		assertTrue(products.body, products.body.matches("(?s).*\"serialnumber\":\"000920000001\"[^}]*\"coupler\":true.*"));
		assertEquals("SimulationData.sbus", runtime.call("GET", SIMULATION + "/getSimulationFileName", null).body);
		assertEquals("false", runtime.call("GET", SIMULATION + "/getLoadingSimulationState", null).body);
	}

	@Test
	public void exportImportsAgainToTheSameProductsAndResetEmptiesIt() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		String before = runtime.call("GET", SIMULATION + "/products", null).body;

		KnxBoxRuntime.Answer export = runtime.call("POST", SIMULATION + "/export", null);
		assertEquals(200, export.status);
		// A zip archive begins with the bytes PK, so the export answers with the simulation file
		// as a zip.
		assertTrue(export.body, export.body.startsWith("PK"));
		// the file that the export answered with
		File exported = new File(Files.createTempDirectory("disc").toFile(), "SimulationData.sbus");
		// The raw bytes are written rather than the body string, so the binary zip content is not
		// altered by a text decoding.
		Files.write(exported.toPath(), export.bytes);

		assertEquals(204, runtime.call("POST", SIMULATION + "/reset", null).status);
		assertEquals("[]", runtime.call("GET", SIMULATION + "/products", null).body);

		// The export must import again under its own file name, which the simulator then reports
		// as the current file.
		assertEquals(204, runtime.upload(SIMULATION + "/import", exported, "filename", exported.getName(),
				"resetfactory", "false").status);
		String after = runtime.call("GET", SIMULATION + "/products", null).body;
		// same products in the same state (the addresses the discovery gave them included)
		assertEquals(sorted(before), sorted(after));
		assertEquals(exported.getName(), runtime.call("GET", SIMULATION + "/getSimulationFileName", null).body);
	}

	@Test
	public void fileThatIsNoSimulationDataIsRefused() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		String before = runtime.call("GET", SIMULATION + "/products", null).body;
		File text = new File(Files.createTempDirectory("disc").toFile(), "notes.txt");
		Files.write(text.toPath(), "no simulation".getBytes(StandardCharsets.UTF_8));

		assertEquals(500, runtime.upload(SIMULATION + "/import", text, "filename", text.getName(),
				"resetfactory", "false").status);
		// A refused import leaves the simulated products exactly as they were.
		assertEquals(sorted(before), sorted(runtime.call("GET", SIMULATION + "/products", null).body));
	}

	@Test
	public void disconnectedProductIsUnpluggedUntilConnectedAgain() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String products = SimulatedBus.discovered(runtime);
		// The product id is taken from the discovered list before the disconnect, so the restart
		// path does not depend on the unplugged state.
		String restart = "/services/v1/easy/products/" + idOf(products, "0009A1000003") + "/restart";
		try {
			assertEquals(204, runtime.call("POST", SIMULATION + "/product/0009A1000003/disconnected", null).status);
			assertTrue(runtime.call("GET", SIMULATION + "/products", null).body
					.matches("(?s).*\"serialnumber\":\"0009A1000003\"[^}]*\"plugged\":false.*"));
		} finally {
			// Reconnecting in finally keeps the product plugged for the other tests that share the
			// runtime, even when the check above fails.
			assertEquals(204, runtime.call("POST", SIMULATION + "/product/0009A1000003/connected", null).status);
		}
		assertTrue(runtime.call("GET", SIMULATION + "/products", null).body
				.matches("(?s).*\"serialnumber\":\"0009A1000003\"[^}]*\"plugged\":true.*"));
		// connected again, it answers the restart that waits for it
		assertEquals(204, runtime.call("POST", restart, null).status);
	}

	/** The id of the product with that serial number in a products JSON list. */
	static String idOf(String products, String serial) {
		// The id must be the first field of the object, may be negative, and [^}]* keeps the
		// serial inside that same object.
		Matcher m = Pattern.compile("\\{\"id\":\"(-?\\d+)\"[^}]*\"serialnumber\":\"" + serial + "\"").matcher(products);
		assertTrue(products, m.find());
		return m.group(1);
	}

	private static List<String> serials(String json) {
		List<String> serials = new ArrayList<String>();
		Matcher m = Pattern.compile("\"serialnumber\":\"(\\w+)\"").matcher(json);
		while (m.find()) {
			serials.add(m.group(1));
		}
		return serials;
	}

	/** The JSON objects of a list, sorted, so that lists in another order compare equal. */
	private static List<String> sorted(String json) {
		List<String> objects = new ArrayList<String>();
		// Only objects without nested braces match, so for [{"a":1},{"b":2}] the list holds the
		// two inner objects as strings.
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(json);
		while (m.find()) {
			objects.add(m.group());
		}
		Collections.sort(objects);
		return objects;
	}
}
