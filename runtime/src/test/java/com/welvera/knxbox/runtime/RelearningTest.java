package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The relearning job of /v1/easy/relearning: a new installation learns the products that the
 * discovery left configured on the simulated bus.
 */
public class RelearningTest {

	private static final String RELEARNING = "/services/v1/easy/relearning";
	private static final String INSTALLATIONS = "/services/v1/system/installations";
	private static final String MEDIA = "/services/v1/knx/media/1";

	/** Codes of DiscoveryState in the relearning's JSON. */
	private static final int IDLE = 0;
	private static final int CANCELED = 4;
	private static final int FINISHED = 5;

	@Test
	public void emptyInstallationRelearnsTheProductsOfTheBus() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String discovered = SimulatedBus.discovered(runtime);
		// a push button linked to a switch actuator (as in LinksTest), downloaded to both products
		String button = LinksTest.channelOf(runtime, LinksTest.PUSH_BUTTON, 4);
		String unlink = "[{\"inputids\":[\"" + button + "\"],\"outputids\":[]}]";
		assertEquals(200, runtime.call("POST", "/services/v1/easy/linksset", "[{\"inputids\":[\"" + button
				+ "\"],\"outputids\":[\"" + LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 2) + "\"]}]").status);
		LinksTest.awaitLink(runtime, button, 1);
		assertEquals(1, LinksTest.awaitSharedAddress(runtime).size());
		String current = LocalizationTest.field(runtime.call("GET", INSTALLATIONS + "/current", null).body, "id");
		String created = runtime.call("POST", INSTALLATIONS, "{\"name\":\"Relearning test\"}").body;
		String relearning = LocalizationTest.field(created, "id");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + relearning + "/open", null).status);
			assertEquals("[]", runtime.call("GET", "/services/v1/easy/products/", null).body);

			assertEquals(204, runtime.call("POST", RELEARNING + "/start", null).status);
			// the five TP products sit at the first addresses of the line: once they are read,
			// the rest of the scan is skipped
			String state = awaitContent(runtime, "\"relearnedProductsTpCount\":5", 30000);
			assertEquals(state, 1, SimulatedBus.stateOf(state));
			assertTrue(state, state.contains("\"totalscannedproducts\":254"));
			assertEquals(204, runtime.call("POST", RELEARNING + "/cancel/scan", null).status);
			state = awaitContent(runtime, "\"state\":" + FINISHED, 30000);
			assertEquals(state, FINISHED, SimulatedBus.stateOf(state));
			assertTrue(state, state.contains("\"totalrelearnedproducts\":5"));
			// every step ran: a step that throws would be named here, and the run would end FAILED
			assertTrue(state, !state.contains("relearningfailedstep"));

			// each product is back with its serial number, its address and its catalog name
			String products = runtime.call("GET", "/services/v1/easy/products/", null, "language", "en").body;
			for (String serial : new String[] { "0009A1000001", "0009A1000002", "0009A1000003" }) {
				String before = LocalizationTest.product(discovered, serial);
				String after = LocalizationTest.product(products, serial);
				assertEquals(LocalizationTest.field(before, "individualaddress"), LocalizationTest.field(after, "individualaddress"));
				assertEquals(LocalizationTest.field(before, "readonlyname"), LocalizationTest.field(after, "readonlyname"));
				assertEquals(after, LocalizationTest.channelIds(before).size(), LocalizationTest.channelIds(after).size());
			}
			// the push button channel shows the function it has on the product (AJS 1: switching)
			String relearnedButton = LinksTest.channelOf(runtime, products, LinksTest.PUSH_BUTTON, 4);
			String channel = runtime.call("GET", "/services/v1/easy/channels/" + relearnedButton, null).body;
			assertTrue(channel, channel.contains("\"selectedfunction\":1,"));
			// the link is read back from the group addresses of both products
			Map<String, Object> link = LinksTest.awaitLink(runtime, relearnedButton, 1);
			assertEquals(link.toString(), Arrays.asList(LinksTest.channelOf(runtime, products, LinksTest.SWITCH_ACTUATOR, 2)),
					link.get("outputids"));

			// finish acknowledges the relearning, which keeps its date and counts
			assertEquals(204, runtime.call("POST", RELEARNING + "/finish", null).status);
			state = runtime.call("GET", RELEARNING, null).body;
			assertEquals(state, IDLE, SimulatedBus.stateOf(state));
			assertTrue(state, state.contains("\"laststartdate\""));
			assertTrue(state, state.contains("\"totalrelearnedproducts\":5"));
		} finally {
			runtime.call("POST", RELEARNING + "/cancel", null);
			runtime.call("POST", INSTALLATIONS + "/" + current + "/open", null);
			runtime.call("DELETE", INSTALLATIONS + "/" + relearning, null);
			runtime.call("POST", "/services/v1/easy/linksset", unlink);
		}
		// the installation of the other tests is back with its own products
		String products = runtime.call("GET", "/services/v1/easy/products/", null, "language", "en").body;
		assertTrue(products, products.contains("\"id\":\"" + LocalizationTest.field(
				LocalizationTest.product(discovered, "0009A1000001"), "id") + "\""));
	}

	@Test
	public void disconnectedMediaCancelsTheRelearning() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// The request layer pauses on the same event, before the relearning hears it, and holds the
		// event thread until its idle consumers end (up to 3 s); the run's reads fail at once then,
		// and it may finish before the cancel reaches it. Such a round is tried again.
		String state = disconnectDuringRelearning(runtime);
		for (int round = 1; round < 3 && SimulatedBus.stateOf(state) != CANCELED; round++) {
			state = disconnectDuringRelearning(runtime);
		}
		assertEquals(state, CANCELED, SimulatedBus.stateOf(state));
	}

	/** Starts a relearning in a new installation, disconnects the media; the state it ends in. */
	private static String disconnectDuringRelearning(KnxBoxRuntime runtime) throws Exception {
		String current = LocalizationTest.field(runtime.call("GET", INSTALLATIONS + "/current", null).body, "id");
		String relearning = LocalizationTest.field(runtime.call("POST", INSTALLATIONS, "{\"name\":\"Media lost\"}").body, "id");
		try {
			assertEquals(204, runtime.call("POST", INSTALLATIONS + "/" + relearning + "/open", null).status);
			assertEquals(204, runtime.call("POST", RELEARNING + "/start", null).status);
			String state = awaitContent(runtime, "\"state\":1", 30000);
			assertEquals(state, 1, SimulatedBus.stateOf(state));

			assertEquals(204, runtime.call("POST", MEDIA + "/disconnect", null).status);
			return awaitContent(runtime, "\"state\":" + CANCELED, 15000);
		} finally {
			runtime.call("POST", MEDIA + "/connect", null);
			runtime.call("POST", RELEARNING + "/cancel", null);
			runtime.call("POST", INSTALLATIONS + "/" + current + "/open", null);
			runtime.call("DELETE", INSTALLATIONS + "/" + relearning, null);
		}
	}

	/** Polls the relearning until its JSON holds the text, or the time is out; the last answer. */
	private static String awaitContent(KnxBoxRuntime runtime, String text, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		String body = null;
		while (System.currentTimeMillis() < end) {
			body = runtime.call("GET", RELEARNING, null).body;
			if (body.contains(text)) {
				break;
			}
			Thread.sleep(250);
		}
		return body;
	}
}
