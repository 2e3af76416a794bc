package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The localization jobs of /v1/easy/localization, /v1/easy/localizationitems and
 * /v1/easy/visualization on the discovered products of the simulated bus.
 */
public class LocalizationTest {

	private static final String LOCALIZATION = "/services/v1/easy/localization";
	private static final String ITEMS = "/services/v1/easy/localizationitems";
	private static final String VISUALIZATION = "/services/v1/easy/visualization";

	/** The 2-channel switch actuator of the sample simulation. */
	private static final String SWITCH_ACTUATOR = "0009A1000001";

	/** The shutter actuator of the sample simulation. */
	private static final String SHUTTER_ACTUATOR = "0009A1000003";

	@Test
	public void localizedProductShowsItsChannelsUntilTheModeStops() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String product = product(SimulatedBus.discovered(runtime), SWITCH_ACTUATOR);
		String productId = field(product, "id");
		List<String> channels = channelIds(product);
		assertEquals(product, 2, channels.size());
		try {
			// too short a mode, and a mode without body, are refused
			assertEquals(400, runtime.call("POST", LOCALIZATION + "/start", "{\"duration\":1000}").status);
			assertEquals(400, runtime.call("POST", LOCALIZATION + "/start", "").status);
			assertEquals(0, awaitState(runtime, 0));

			assertEquals(204, runtime.call("POST", LOCALIZATION + "/start", "{\"duration\":120000}").status);
			assertEquals(1, awaitState(runtime, 1));
			String mode = runtime.call("GET", LOCALIZATION, null).body;
			assertTrue(mode, mode.contains("\"duration\":120000"));

			// a product is localized through its channels, with the effect it was given
			KnxBoxRuntime.Answer added = runtime.call("POST", ITEMS,
					"{\"id\":\"" + productId + "\",\"type\":0,\"effect\":2}", "clientkey", "7");
			assertEquals(added.toString(), 204, added.status);
			String items = runtime.call("GET", ITEMS, null).body;
			for (String channel : channels) {
				assertTrue(items, items.contains("{\"id\":\"" + channel + "\",\"type\":1,\"effect\":2}"));
			}
			assertEquals(200, runtime.call("GET", ITEMS + "/" + channels.get(1), null).status);

			// one channel removed by its id; an id of nothing, or an unknown type, is refused
			assertEquals(204, runtime.call("DELETE", ITEMS + "/" + channels.get(0), null, "clientkey", "7").status);
			items = runtime.call("GET", ITEMS, null).body;
			assertFalse(items, items.contains(channels.get(0)));
			assertTrue(items, items.contains(channels.get(1)));
			assertEquals(400, runtime.call("GET", ITEMS + "/" + channels.get(0), null).status);
			// a client that gives no client key has its item sent to the bus all the same
			assertEquals(204, runtime.call("POST", ITEMS, "{\"id\":\"" + channels.get(0) + "\",\"type\":1,\"effect\":2}").status);
			assertTrue(runtime.call("GET", ITEMS, null).body.contains(channels.get(0)));
			assertEquals(400, runtime.call("DELETE", ITEMS + "/123", null, "clientkey", "7").status);
			assertEquals(400, runtime.call("POST", ITEMS, "{\"id\":\"" + productId + "\",\"type\":5,\"effect\":0}",
					"clientkey", "7").status);
		} finally {
			runtime.call("POST", LOCALIZATION + "/stop", null);
		}
		// the end of the mode clears the localized channels
		assertEquals(0, awaitState(runtime, 0));
		assertEquals("[]", runtime.call("GET", ITEMS, null).body);
	}

	@Test
	public void effectIsKeptAndOnlyKnownEffectsAreTaken() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		runtime.await(LOCALIZATION + "/effect", 200, 60000);
		String before = runtime.call("GET", LOCALIZATION + "/effect", null).body;
		try {
			assertEquals(204, runtime.call("PUT", LOCALIZATION + "/effect/2", null).status);
			assertEquals("{\"effect\":2}", runtime.call("GET", LOCALIZATION + "/effect", null).body);
			assertEquals(400, runtime.call("PUT", LOCALIZATION + "/effect/7", null).status);
			assertEquals("{\"effect\":2}", runtime.call("GET", LOCALIZATION + "/effect", null).body);
		} finally {
			Matcher effect = Pattern.compile("\"effect\":(\\d+)").matcher(before);
			runtime.call("PUT", LOCALIZATION + "/effect/" + (effect.find() ? effect.group(1) : "1"), null);
		}
	}

	@Test
	public void visualizedChannelIsShownAloneWhileVisualizationRuns() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String products = SimulatedBus.discovered(runtime);
		String shutter = channelIds(product(products, SHUTTER_ACTUATOR)).get(0);
		String switches = channelIds(product(products, SWITCH_ACTUATOR)).get(0);
		try {
			assertEquals(204, runtime.call("POST", LOCALIZATION + "/start", "{\"duration\":120000}").status);
			assertEquals(1, awaitState(runtime, 1));
			assertEquals(204, runtime.call("POST", VISUALIZATION + "/start", null).status);
			assertTrue(runtime.call("GET", LOCALIZATION, null).body.contains("\"isvisualization\":true"));

			assertEquals(204, runtime.call("POST", VISUALIZATION + "/" + shutter, null, "clientkey", "8").status);
			assertTrue(runtime.call("GET", LOCALIZATION, null).body.contains("\"visualizedchannelid\":\"" + shutter + "\""));
			assertTrue(runtime.call("GET", ITEMS, null).body.contains(shutter));

			// visualization is exclusive: the next channel replaces the first one
			assertEquals(204, runtime.call("POST", VISUALIZATION + "/" + switches, null, "clientkey", "8").status);
			String items = runtime.call("GET", ITEMS, null).body;
			assertTrue(items, items.contains(switches));
			assertFalse(items, items.contains(shutter));
			// an unknown channel leaves the visualization as it was
			assertEquals(400, runtime.call("POST", VISUALIZATION + "/123", null, "clientkey", "8").status);
			assertTrue(runtime.call("GET", LOCALIZATION, null).body.contains("\"visualizedchannelid\":\"" + switches + "\""));
			assertTrue(runtime.call("GET", ITEMS, null).body.contains(switches));

			assertEquals(204, runtime.call("DELETE", VISUALIZATION + "/" + switches, null, "clientkey", "8").status);
			assertEquals("[]", runtime.call("GET", ITEMS, null).body);
			assertEquals(204, runtime.call("POST", VISUALIZATION + "/stop", null).status);
			String mode = runtime.call("GET", LOCALIZATION, null).body;
			assertTrue(mode, mode.contains("\"isvisualization\":false"));
			assertTrue(mode, mode.contains("\"visualizedchannelid\":\"0\""));
		} finally {
			runtime.call("POST", LOCALIZATION + "/stop", null);
		}
		assertEquals(0, awaitState(runtime, 0));
	}

	/** Polls the localization mode until its state is the given one (10 s at most). */
	private static int awaitState(KnxBoxRuntime runtime, int wanted) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		int state = -1;
		while (System.currentTimeMillis() < end) {
			state = SimulatedBus.stateOf(runtime.call("GET", LOCALIZATION, null).body);
			if (state == wanted) {
				break;
			}
			Thread.sleep(100);
		}
		return state;
	}

	/** The JSON object of the product with this serial number in a list of products. */
	static String product(String products, String serial) {
		for (String product : products.split("\\},\\{")) {
			if (product.contains("\"serialnumber\":\"" + serial + "\"")) {
				return product;
			}
		}
		throw new AssertionError("no product " + serial + " in " + products);
	}

	/** A string field of a JSON object. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		if (!m.find()) {
			throw new AssertionError("no " + name + " in " + json);
		}
		return m.group(1);
	}

	/** The ids of the channels of a product, in their order. */
	static List<String> channelIds(String product) {
		Matcher list = Pattern.compile("\"channelids\":\\[([^\\]]*)\\]").matcher(product);
		List<String> ids = new ArrayList<String>();
		if (list.find()) {
			Matcher id = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
			while (id.find()) {
				ids.add(id.group(1));
			}
		}
		return ids;
	}
}
