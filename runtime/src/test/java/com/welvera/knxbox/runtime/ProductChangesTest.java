package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The product jobs of /v1/easy/products/ that change products (remove, reset, clean, the resets of
 * unknown products and of the coupler, duplicate, replace, duplicate parameter, download of the
 * installation), on a simulation that holds the sample's products and four more 2-channel switch
 * actuators, so that products of one kind can be duplicated and replaced. Each test takes the
 * products it needs and has them discovered again when an earlier job removed them.
 */
public class ProductChangesTest {

	private static final String PRODUCTS = "/services/v1/easy/products/";
	private static final String CHANNELS = "/services/v1/easy/channels";
	private static final String RESET = "/services/v1/easy/reset";
	private static final String SIMULATION = "/services/v1/system/simulation";
	private static final String COUPLER = "/services/v1/system/coupler";

	private static final String SWITCH_ACTUATOR = "0009A1000001";
	private static final String PUSH_BUTTON = "0009A1000002";
	private static final String SHUTTER_ACTUATOR = "0009A1000003";
	private static final String[] MORE_SWITCH_ACTUATORS = { "0009A1000004", "0009A1000005", "0009A1000006", "0009A1000007" };
	private static final String SIMULATED_COUPLER = "000920000001";

	private static final String SWITCH_MODE = "catalog.parameter.SwitchMode";
	private static final String TIMER = "catalog.parameter.value.Timer";
	/** The switch mode parameter of channel 1 and 2 of a switch actuator: object.property, index 1 */
	private static final String[] SWITCH_MODE_PROPERTY = { "5.101", "6.102" };

	/** DownloadItemState.DONE and ERROR */
	private static final double ITEM_DONE = 5;
	private static final double ITEM_ERROR = 3;

	private static File simulation;

	@Test
	public void removedProductIsResetAndLeavesTheInstallation() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String id = idOf(products(runtime, SHUTTER_ACTUATOR), SHUTTER_ACTUATOR);
		assertTrue(addressed(runtime, SHUTTER_ACTUATOR));
		// the version read that its discovery queued ends first (read or failed): a read that ends
		// after the removal stores the product again (ProductDAO.updateVersion creates unknown ones)
		for (long end = System.currentTimeMillis() + 70000; System.currentTimeMillis() < end
				&& !runtime.call("GET", PRODUCTS + id, null).body.contains("\"version\""); Thread.sleep(250)) {
		}

		assertEquals(204, runtime.call("DELETE", PRODUCTS + id, null).status);
		assertEquals(204, runtime.call("GET", PRODUCTS + id, null).status);
		// the product's reset request goes on the bus
		assertFalse(awaitAddressed(runtime, SHUTTER_ACTUATOR, false));
		// its download item goes with it
		assertFalse(runtime.call("GET", "/services/v1/easy/downloaditems", null).body.contains("\"" + id + "\""));
	}

	@Test
	public void resetProductIsResetAndLeavesTheInstallation() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String id = idOf(products(runtime, SHUTTER_ACTUATOR), SHUTTER_ACTUATOR);

		assertEquals(204, runtime.call("POST", PRODUCTS + id + "/reset", null).status);
		assertEquals(204, runtime.call("GET", PRODUCTS + id, null).status);
		assertFalse(awaitAddressed(runtime, SHUTTER_ACTUATOR, false));
	}

	@Test
	public void cleanResetsEveryProductOfTheInstallation() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		products(runtime, SWITCH_ACTUATOR, PUSH_BUTTON, SHUTTER_ACTUATOR);

		assertEquals(204, runtime.call("POST", PRODUCTS + "clean", null).status);
		assertEquals("MASTERRESET", awaitResetEnd(runtime, 30000));
		assertEquals("[]", runtime.call("GET", PRODUCTS, null).body);
		assertEquals("[]", runtime.call("GET", CHANNELS, null).body);
		for (String serial : new String[] { SWITCH_ACTUATOR, PUSH_BUTTON, SHUTTER_ACTUATOR }) {
			assertFalse(serial, addressed(runtime, serial));
		}
	}

	@Test
	public void resetOfUnknownTpProductsEndsAndKeepsTheInstallation() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String before = products(runtime, SWITCH_ACTUATOR, PUSH_BUTTON);
		// no product of the simulation is in programming mode: nothing to reset, and each run ends
		for (int run = 0; run < 2; run++) {
			assertEquals(204, runtime.call("POST", PRODUCTS + "resetallunknowntpproducts", null).status);
			awaitResetEnd(runtime, 30000);
		}
		assertEquals(idOf(before, SWITCH_ACTUATOR), idOf(runtime.call("GET", PRODUCTS, null).body, SWITCH_ACTUATOR));
		assertTrue(addressed(runtime, SWITCH_ACTUATOR));
		assertTrue(addressed(runtime, PUSH_BUTTON));
	}

	/**
	 * Both need the simulation's coupler; the coupler's reset comes last, so that the discoveries
	 * of the other tests do not look for RF products through it.
	 */
	@Test
	public void unknownRfResetEndsAndCouplerResetClearsTheSimulatedCoupler() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		products(runtime);
		SimulatedBus.takeCoupler(runtime);

		assertEquals(204, runtime.call("POST", PRODUCTS + "resetallunknownrfproducts", null).status);
		assertTrue(runtime.call("GET", RESET, null).body.contains("\"type\":\"MASTERRESETUNKNOWNRF\""));
		// no RF product answers the coupler's code: the workflow ends, and the process with it
		awaitResetEnd(runtime, 40000);

		assertTrue(properties(runtime, SIMULATED_COUPLER).containsKey("1.255"));
		assertEquals(204, runtime.call("POST", PRODUCTS + "resetcoupler", null).status);
		// the simulated coupler lost its configuration, its code among them
		assertFalse(properties(runtime, SIMULATED_COUPLER).containsKey("1.255"));
	}

	@Test
	public void duplicateCopiesParametersAndNameToTheTarget() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String products = products(runtime, SWITCH_ACTUATOR, MORE_SWITCH_ACTUATORS[0]);
		String source = idOf(products, SWITCH_ACTUATOR);
		String target = idOf(products, MORE_SWITCH_ACTUATORS[0]);
		setSwitchMode(runtime, channelOf(runtime, source, 1), TIMER);
		assertEquals(204, runtime.call("PUT", PRODUCTS + source, "{\"name\":\"Kitchen\"}").status);

		assertEquals(204, runtime.call("POST", PRODUCTS + "duplicate",
				"{\"productsourceid\":" + source + ",\"producttargetid\":" + target + "}").status);
		assertEquals(TIMER, switchMode(runtime, channelOf(runtime, target, 1)));
		assertEquals("catalog.parameter.value.Normal", switchMode(runtime, channelOf(runtime, target, 2)));
		assertTrue(runtime.call("GET", PRODUCTS + target, null).body.contains("\"name\":\"Kitchen\""));
		// the value is written to the target product
		assertArrayEquals(new byte[] { 1 }, ChannelsTest.awaitProperty(runtime, MORE_SWITCH_ACTUATORS[0],
				SWITCH_MODE_PROPERTY[0], 1, new byte[] { 1 }));
	}

	@Test
	public void replacedProductTakesTheNewProductsSerialAndAddress() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String old = MORE_SWITCH_ACTUATORS[1];
		String replacement = MORE_SWITCH_ACTUATORS[2];
		String products = products(runtime, old, replacement);
		String source = idOf(products, old);
		String target = idOf(products, replacement);
		String address = field(products, target, "individualaddress");
		setSwitchMode(runtime, channelOf(runtime, source, 2), TIMER);

		assertEquals(204, runtime.call("POST", PRODUCTS + "replace",
				"{\"productsourceid\":" + source + ",\"producttargetid\":" + target + "}").status);
		String after = runtime.call("GET", PRODUCTS, null).body;
		assertEquals(source, idOf(after, replacement));
		assertEquals(address, field(after, source, "individualaddress"));
		assertFalse(after, after.contains(old));
		assertFalse(after, after.contains(target));
		// the old product is reset, and the new one gets the configuration of the replaced one
		assertFalse(addressed(runtime, old));
		assertArrayEquals(new byte[] { 1 }, ChannelsTest.awaitProperty(runtime, replacement, SWITCH_MODE_PROPERTY[1], 1,
				new byte[] { 1 }));
	}

	@Test
	public void duplicatedParameterIsSetOnEveryChannel() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String serial = MORE_SWITCH_ACTUATORS[3];
		String id = idOf(products(runtime, serial), serial);

		// a value that the catalog does not list is refused, and no channel changes
		assertEquals(500, runtime.call("POST", PRODUCTS + id + "/duplicateparameter",
				"{\"name\":\"" + SWITCH_MODE + "\",\"value\":\"catalog.parameter.value.Bogus\"}").status);
		assertEquals("catalog.parameter.value.Normal", switchMode(runtime, channelOf(runtime, id, 1)));

		assertEquals(204, runtime.call("POST", PRODUCTS + id + "/duplicateparameter",
				"{\"name\":\"" + SWITCH_MODE + "\",\"value\":\"" + TIMER + "\"}").status);
		for (int channel = 1; channel <= 2; channel++) {
			assertEquals(TIMER, switchMode(runtime, channelOf(runtime, id, channel)));
			assertArrayEquals(new byte[] { 1 }, ChannelsTest.awaitProperty(runtime, serial, SWITCH_MODE_PROPERTY[channel - 1],
					1, new byte[] { 1 }));
		}
	}

	@Test
	public void installationDownloadConfiguresTheProductsAgain() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		products(runtime, SWITCH_ACTUATOR, PUSH_BUTTON, SHUTTER_ACTUATOR);
		String switchActuator = idOf(runtime.call("GET", PRODUCTS, null).body, SWITCH_ACTUATOR);
		setSwitchMode(runtime, channelOf(runtime, switchActuator, 1), TIMER);
		String installation = runtime.call("GET", PRODUCTS, null).body;
		// the simulation loaded again: every simulated product back in its factory state
		importSimulation(runtime);
		assertFalse(addressed(runtime, SWITCH_ACTUATOR));

		assertEquals(204, runtime.call("POST", PRODUCTS + "downloadinstallation", null).status);
		// it ends when each TP product of the installation is downloaded again
		long end = System.currentTimeMillis() + 60000;
		while (!downloaded(runtime, installation) && System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		assertTrue(runtime.call("GET", "/services/v1/easy/downloaditems", null).body, downloaded(runtime, installation));
		for (Map<String, Object> product : LinksTest.json(installation)) {
			if (((Double) product.get("mediatype")).intValue() == 0) {
				String serial = (String) product.get("serialnumber");
				assertEquals(serial, address((String) product.get("individualaddress")), simulatedAddress(runtime, serial));
			}
		}
		assertArrayEquals(new byte[] { 1 }, ChannelsTest.property(runtime, SWITCH_ACTUATOR, SWITCH_MODE_PROPERTY[0], 1, 1));
	}

	/**
	 * The JSON list of the products, once the simulation is loaded and those of the given serial
	 * numbers are in the installation (discovered again when a job removed them).
	 */
	private static synchronized String products(KnxBoxRuntime runtime, String... serials) throws Exception {
		if (simulation == null) {
			runtime.await("/services/v1/easy/discovery", 200, 60000);
			SimulatedBus.openInstallation(runtime);
			simulation = extendedSimulation();
			importSimulation(runtime);
			discover(runtime);
		}
		String products = runtime.call("GET", PRODUCTS, null).body;
		for (String serial : serials) {
			if (!products.contains("\"serialnumber\":\"" + serial + "\"")) {
				discover(runtime);
				products = runtime.call("GET", PRODUCTS, null).body;
				break;
			}
		}
		for (String serial : serials) {
			assertTrue(products, products.contains("\"serialnumber\":\"" + serial + "\""));
		}
		settle(runtime);
		return runtime.call("GET", PRODUCTS, null).body;
	}

	/**
	 * Waits until the requests that the discovery and the earlier jobs left for the products are
	 * processed (no download item waits), as the web UI shows it before the next job.
	 */
	private static void settle(KnxBoxRuntime runtime) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			boolean pending = false;
			for (Map<String, Object> item : LinksTest.json(runtime.call("GET", "/services/v1/easy/downloaditems", null).body)) {
				double state = (Double) item.get("state");
				pending |= state != ITEM_DONE && state != ITEM_ERROR;
			}
			if (!pending) {
				return;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("requests still pending: " + runtime.call("GET", "/services/v1/easy/downloaditems", null).body);
	}

	/** The sample simulation with four more switch actuators in their factory state. */
	private static File extendedSimulation() throws Exception {
		String xml = null;
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(SimulatedBus.SAMPLE))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (entry.getName().endsWith("SimulatedProducts.xml")) {
					xml = new String(read(in), StandardCharsets.UTF_8);
				}
			}
		}
		StringBuilder more = new StringBuilder();
		for (String serial : MORE_SWITCH_ACTUATORS) {
			String start = "<node name=\"" + SWITCH_ACTUATOR + "\">";
			int from = xml.indexOf(start);
			String node = xml.substring(from, xml.indexOf("<node name=\"groupAddresses\"></node>", from)) + "<node name=\"groupAddresses\"></node>\n\t</node>\n\t";
			more.append(node.replace(SWITCH_ACTUATOR, serial).replace(SWITCH_ACTUATOR.toLowerCase(), serial.toLowerCase()));
		}
		int first = xml.indexOf("<node name=\"" + SWITCH_ACTUATOR + "\">");
		xml = xml.substring(0, first) + more + xml.substring(first);
		File file = new File(Files.createTempDirectory("products").toFile(), "ProductChanges.sbus");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("configuration/SimulatedProducts.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return file;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** Loads the simulation into the simulator and waits until it lists its products. */
	private static void importSimulation(KnxBoxRuntime runtime) throws Exception {
		assertEquals(204, runtime.upload(SIMULATION + "/import", simulation, "filename", simulation.getName(),
				"resetfactory", "false").status);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			String products = runtime.call("GET", SIMULATION + "/products", null).body;
			if ("false".equals(runtime.call("GET", SIMULATION + "/getLoadingSimulationState", null).body.trim())
					&& products.contains(MORE_SWITCH_ACTUATORS[3])) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the simulation did not load");
	}

	/** Runs a factory discovery as the web UI does, until it ends, and acknowledges it. */
	private static void discover(KnxBoxRuntime runtime) throws Exception {
		String discovery = "/services/v1/easy/discovery";
		long end = System.currentTimeMillis() + 60000;
		int state = SimulatedBus.stateOf(runtime.call("GET", discovery, null).body);
		while (state == 0 && System.currentTimeMillis() < end) {
			runtime.call("POST", discovery + "/startfactoryproducts", null);
			Thread.sleep(250);
			state = SimulatedBus.stateOf(runtime.call("GET", discovery, null).body);
		}
		while (state == 1 && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			state = SimulatedBus.stateOf(runtime.call("GET", discovery, null).body);
		}
		assertEquals(5, state);
		assertEquals(204, runtime.call("POST", discovery + "/finish", null).status);
	}

	/** Waits until no reset process runs; returns the type of the one seen running, "" if none. */
	private static String awaitResetEnd(KnxBoxRuntime runtime, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		String type = "";
		String reset = runtime.call("GET", RESET, null).body;
		while (!reset.contains("\"state\":0") && System.currentTimeMillis() < end) {
			type = reset.replaceAll(".*\"type\":\"(\\w*)\".*", "$1");
			Thread.sleep(200);
			reset = runtime.call("GET", RESET, null).body;
		}
		assertEquals("{\"state\":0,\"type\":\"\"}", reset);
		return type;
	}

	/** True when each TP product of the installation's list has its download item done. */
	private static boolean downloaded(KnxBoxRuntime runtime, String installation) throws Exception {
		Map<String, Double> items = new HashMap<String, Double>();
		for (Map<String, Object> item : LinksTest.json(runtime.call("GET", "/services/v1/easy/downloaditems", null).body)) {
			items.put((String) item.get("id"), (Double) item.get("state"));
		}
		for (Map<String, Object> product : LinksTest.json(installation)) {
			if (((Double) product.get("mediatype")).intValue() == 0) {
				Double state = items.get(product.get("id"));
				String serial = (String) product.get("serialnumber");
				if (state == null || state != ITEM_DONE
						|| simulatedAddress(runtime, serial) != address((String) product.get("individualaddress"))) {
					return false;
				}
			}
		}
		return true;
	}

	private static String switchMode(KnxBoxRuntime runtime, String channel) throws Exception {
		return (String) ChannelsTest.parameter(runtime, channel, SWITCH_MODE).get("value");
	}

	private static void setSwitchMode(KnxBoxRuntime runtime, String channel, String value) throws Exception {
		String id = (String) ChannelsTest.parameter(runtime, channel, SWITCH_MODE).get("id");
		assertEquals(204, runtime.call("PUT", "/services/v1/easy/channelparameters/" + id,
				"{\"id\":\"" + id + "\",\"value\":\"" + value + "\"}").status);
	}

	/** The id of the channel of that index of the product. */
	private static String channelOf(KnxBoxRuntime runtime, String product, int index) throws Exception {
		// a discovered product's channels are created after it
		long end = System.currentTimeMillis() + 10000;
		do {
			for (Map<String, Object> channel : LinksTest.json(runtime.call("GET", CHANNELS, null).body)) {
				if (product.equals(channel.get("productid")) && ((Double) channel.get("index")).intValue() == index) {
					return (String) channel.get("id");
				}
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no channel " + index + " of " + product);
	}

	private static String idOf(String products, String serial) {
		return SimulatorTest.idOf(products, serial);
	}

	/** A text field of the product of that id in a products JSON list. */
	private static String field(String products, String id, String name) {
		for (Map<String, Object> product : LinksTest.json(products)) {
			if (id.equals(product.get("id"))) {
				return (String) product.get(name);
			}
		}
		throw new AssertionError("no product " + id + " in " + products);
	}

	/** Whether the simulator lists the product as addressed (out of its factory state). */
	private static boolean addressed(KnxBoxRuntime runtime, String serial) throws Exception {
		for (Map<String, Object> product : LinksTest.json(runtime.call("GET", SIMULATION + "/products", null).body)) {
			if (serial.equals(product.get("serialnumber"))) {
				return Boolean.TRUE.equals(product.get("isAddressed"));
			}
		}
		throw new AssertionError("no simulated product " + serial);
	}

	/** Waits until the simulator lists the product as addressed or not, or the time is out; returns the last. */
	private static boolean awaitAddressed(KnxBoxRuntime runtime, String serial, boolean wanted) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		boolean addressed = addressed(runtime, serial);
		while (addressed != wanted && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			addressed = addressed(runtime, serial);
		}
		return addressed;
	}

	private static Map<?, ?> properties(KnxBoxRuntime runtime, String serial) throws Exception {
		return (Map<?, ?>) LinksTest.simulated(runtime, serial).get("properties");
	}

	private static int simulatedAddress(KnxBoxRuntime runtime, String serial) throws Exception {
		return ((Number) LinksTest.simulated(runtime, serial).get("product.address")).intValue();
	}

	/** "area.line.device" as the 16-bit address. */
	private static int address(String text) {
		String[] parts = text.split("\\.");
		return (Integer.parseInt(parts[0]) << 12) | (Integer.parseInt(parts[1]) << 8) | Integer.parseInt(parts[2]);
	}
}
