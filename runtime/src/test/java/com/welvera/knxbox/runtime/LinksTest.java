package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The link jobs of /v1/easy/linksset and /v1/easy/links: a push button of the simulated bus
 * linked to a switch actuator, downloaded to both products.
 */
public class LinksTest {

	private static final String LINKS = "/services/v1/easy/links";
	private static final String LINKS_SET = "/services/v1/easy/linksset";

	static final String SWITCH_ACTUATOR = "0009A1000001";
	static final String PUSH_BUTTON = "0009A1000002";

	/** LinkState.OK */
	private static final double LINK_OK = 2;

	@Test
	public void linkSetIsDownloadedToThePushButtonAndTheActuator() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// push button channel 4 (object 8) drives switch actuator channel 2 (object 6)
		String button = channelOf(runtime, PUSH_BUTTON, 4);
		String light = channelOf(runtime, SWITCH_ACTUATOR, 2);
		String set = "[{\"inputids\":[\"" + button + "\"],\"outputids\":[\"" + light + "\"]}]";
		try {
			KnxBoxRuntime.Answer posted = runtime.call("POST", LINKS_SET, set);
			assertEquals(posted.toString(), 200, posted.status);
			assertEquals(set, posted.body);

			Map<String, Object> link = awaitLink(runtime, button, 1);
			assertEquals(link.toString(), LINK_OK, link.get("state"));
			assertEquals(link.toString(), list(light), link.get("outputids"));
			KnxBoxRuntime.Answer one = runtime.call("GET", LINKS + "/" + link.get("id"), null);
			assertEquals(one.toString(), 200, one.status);
			assertTrue(one.body, one.body.contains("\"inputids\":[\"" + button + "\"]"));

			// both products got the same group address of the TP link range (1/0/0 to 7/7/255)
			Set<Integer> shared = awaitSharedAddress(runtime);
			assertEquals(shared.toString(), 1, shared.size());
			int address = shared.iterator().next();
			assertTrue(Integer.toHexString(address), address >= 0x0800 && address <= 0x3FFF);

			// a set with as many outputs as the link has changes nothing and is refused
			assertEquals(400, runtime.call("POST", LINKS_SET, set).status);

			// fewer outputs: the output is unlinked, and its address is removed from the actuator
			posted = runtime.call("POST", LINKS_SET, "[{\"inputids\":[\"" + button + "\"],\"outputids\":[]}]");
			assertEquals(posted.toString(), 200, posted.status);
			awaitLink(runtime, button, 0);
			// the address is taken off the actuator by a request sent after the link is gone
			for (long end = System.currentTimeMillis() + 30000; groupAddresses(runtime, SWITCH_ACTUATOR, 6)
					.contains(address) && System.currentTimeMillis() < end;) {
				Thread.sleep(250);
			}
			assertFalse(groupAddresses(runtime, SWITCH_ACTUATOR, 6).contains(address));
		} finally {
			runtime.call("POST", LINKS_SET, "[{\"inputids\":[\"" + button + "\"],\"outputids\":[]}]");
		}
	}

	@Test
	public void emptyLinkSetsAndUnknownLinksAnswerTheirErrors() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// an empty set and a missing body are refused before anything is linked
		assertEquals(400, runtime.call("POST", LINKS_SET, "[]").status);
		assertEquals(400, runtime.call("POST", LINKS_SET, "").status);
		// an unknown link: no content
		assertEquals(204, runtime.call("GET", LINKS + "/4242", null).status);
		assertEquals("[]", runtime.call("GET", LINKS + "?id=4242", null).body);
	}

	/**
	 * Waits until the group link of the input channel has that many outputs (0: none or no link);
	 * returns the link, null when it has none.
	 */
	static Map<String, Object> awaitLink(KnxBoxRuntime runtime, String input, int outputs) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Map<String, Object> found = null;
		while (System.currentTimeMillis() < end) {
			found = null;
			for (Map<String, Object> link : json(runtime.call("GET", LINKS, null).body)) {
				if (((List<?>) link.get("inputids")).contains(input)) {
					found = link;
				}
			}
			int count = found == null ? 0 : ((List<?>) found.get("outputids")).size();
			if (count == outputs && (found == null || LINK_OK == (Double) found.get("state"))) {
				return found;
			}
			Thread.sleep(200);
		}
		if (outputs > 0) {
			assertNotNull("no link of " + input, found);
		} else {
			assertNull(String.valueOf(found), found);
		}
		assertEquals(found.toString(), outputs, ((List<?>) found.get("outputids")).size());
		return found;
	}

	/** Waits until push button object 8 and switch actuator object 6 share a group address. */
	static Set<Integer> awaitSharedAddress(KnxBoxRuntime runtime) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		Set<Integer> shared;
		do {
			shared = groupAddresses(runtime, PUSH_BUTTON, 8);
			shared.retainAll(groupAddresses(runtime, SWITCH_ACTUATOR, 6));
			if (shared.isEmpty()) {
				Thread.sleep(200);
			}
		} while (shared.isEmpty() && System.currentTimeMillis() < end);
		return shared;
	}

	/** The id of the channel of that index of the discovered product with that serial number. */
	static String channelOf(KnxBoxRuntime runtime, String serial, int index) throws Exception {
		return channelOf(runtime, SimulatedBus.discovered(runtime), serial, index);
	}

	/** The id of the channel of that index of the product with that serial number in the list. */
	static String channelOf(KnxBoxRuntime runtime, String products, String serial, int index) throws Exception {
		String product = SimulatorTest.idOf(products, serial);
		String channels = runtime.call("GET", "/services/v1/easy/channels", null).body;
		for (Map<String, Object> channel : json(channels)) {
			if (product.equals(channel.get("productid")) && ((Double) channel.get("index")).intValue() == index) {
				return (String) channel.get("id");
			}
		}
		throw new AssertionError("no channel " + index + " of " + serial + " in " + channels);
	}

	/** The group addresses that the simulated product holds for the datapoints of that object. */
	static Set<Integer> groupAddresses(KnxBoxRuntime runtime, String serial, int objectIndex) throws Exception {
		Set<Integer> addresses = new HashSet<Integer>();
		Map<?, ?> tables = (Map<?, ?>) simulated(runtime, serial).get("groupAddresses");
		for (Map.Entry<?, ?> datapoint : tables.entrySet()) {
			if (String.valueOf(datapoint.getKey()).startsWith(objectIndex + ".")) {
				for (Object bytes : ((Map<?, ?>) datapoint.getValue()).values()) {
					addresses.add(((((byte[]) bytes)[0] & 0xFF) << 8) | (((byte[]) bytes)[1] & 0xFF));
				}
			}
		}
		return addresses;
	}

	/**
	 * What the simulator keeps of the product with that serial number (its properties and group
	 * address tables), as it writes it to its configuration.
	 */
	static Map<?, ?> simulated(KnxBoxRuntime runtime, String serial) throws Exception {
		BundleContext context = Framework.context(runtime);
		ServiceReference<?> reference = context.getAllServiceReferences("com.welvera.easy.simu.datalink.model.SimulatedProductDAO", null)[0];
		Object dao = context.getService(reference);
		try {
			for (Object product : (Collection<?>) Framework.invoke(dao, "getAll")) {
				if (serial.equalsIgnoreCase(String.valueOf(Framework.invoke(product, "getSerialNumber")))) {
					return (Map<?, ?>) Framework.invoke(product, "toMap");
				}
			}
		} finally {
			context.ungetService(reference);
		}
		throw new AssertionError("no simulated product " + serial);
	}

	static List<Map<String, Object>> json(String list) {
		return new Gson().fromJson(list, new TypeToken<List<Map<String, Object>>>() {
		}.getType());
	}

	private static List<String> list(String... ids) {
		return java.util.Arrays.asList(ids);
	}
}
