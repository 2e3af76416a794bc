package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The discovery jobs of /v1/easy/discovery on the simulated bus.
 */
public class DiscoveryTest {

	private static final String DISCOVERY = "/services/v1/easy/discovery";

	/** The master energy manager and the load actuator of the sample simulation. */
	private static final String ENERGY_MANAGER = "0009A1F10001";
	private static final String LOAD_ACTUATOR = "0009A1F30001";

	@Test
	public void factoryDiscoveryFindsTheTpProductsOfTheSimulation() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String products = SimulatedBus.discovered(runtime);
		// the three TP products of the sample, addressed and named from the catalog
		for (String serial : new String[] { "0009A1000001", "0009A1000002", "0009A1000003" }) {
			assertTrue(products, products.contains("\"serialnumber\":\"" + serial + "\""));
		}
		assertTrue(products, products.contains("\"readonlyname\":\"2-channel switch actuator\""));
		assertTrue(products, products.matches("(?s).*\"individualaddress\":\"\\d+\\.\\d+\\.\\d+\".*"));
		// the coupler is no product of the installation
		assertTrue(products, !products.contains("000920000001"));

		// finished, then acknowledged by finish: idle again, with the date of the last start
		KnxBoxRuntime.Answer state = runtime.call("GET", DISCOVERY, null);
		assertEquals(state.body, 0, SimulatedBus.stateOf(state.body));
		assertTrue(state.body, state.body.contains("\"laststartdate\""));
	}

	@Test
	public void discoveredEnergyManagerIsLinkedToItsLoadActuator() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// the master's second shedding output drives the load actuator; the first one waits for a slave
		String load = LinksTest.channelOf(runtime, LOAD_ACTUATOR, 1);
		Map<String, Object> link = LinksTest.awaitLink(runtime, LinksTest.channelOf(runtime, ENERGY_MANAGER, 2), 1);
		assertEquals(link.toString(), Arrays.asList(load), link.get("outputids"));
		LinksTest.awaitLink(runtime, LinksTest.channelOf(runtime, ENERGY_MANAGER, 1), 0);

		// both products got the link's group address: master object 6, load actuator object 5
		long end = System.currentTimeMillis() + 10000;
		Set<Integer> shared;
		do {
			Thread.sleep(200);
			shared = LinksTest.groupAddresses(runtime, ENERGY_MANAGER, 6);
			shared.retainAll(LinksTest.groupAddresses(runtime, LOAD_ACTUATOR, 5));
		} while (shared.isEmpty() && System.currentTimeMillis() < end);
		assertEquals(shared.toString(), 1, shared.size());
	}

	@Test
	public void cancelledDiscoveryLetsTheNextOneRun() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		assertEquals(204, runtime.call("POST", DISCOVERY + "/startfactoryproducts", null).status);
		assertEquals(1, awaitState(runtime, 1, 1, 10000));
		assertEquals(204, runtime.call("POST", DISCOVERY + "/cancel", null).status);
		assertEquals(0, SimulatedBus.stateOf(runtime.call("GET", DISCOVERY, null).body));

		// a new factory discovery starts once the cancelled one has stopped, and ends
		long end = System.currentTimeMillis() + 30000;
		int state = 0;
		while (state == 0 && System.currentTimeMillis() < end) {
			runtime.call("POST", DISCOVERY + "/startfactoryproducts", null);
			Thread.sleep(500);
			state = SimulatedBus.stateOf(runtime.call("GET", DISCOVERY, null).body);
		}
		assertEquals(5, awaitState(runtime, 5, 2, 60000));
		assertEquals(204, runtime.call("POST", DISCOVERY + "/finish", null).status);
		String products = runtime.call("GET", "/services/v1/easy/products/", null).body;
		assertTrue(products, products.contains("0009A1000001"));
	}

	@Test
	public void discoveriesAfterEmptyOnesCountEachNewChannelOnce() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// an empty bus: two discoveries find nothing
		assertEquals(204, runtime.call("POST", "/services/v1/system/simulation/reset", null).status);
		for (int i = 0; i < 2; i++) {
			assertTrue(discover(runtime).contains("\"productscount\":0,"));
		}
		Set<Object> known = new HashSet<Object>();
		for (Map<String, Object> channel : LinksTest.json(runtime.call("GET", "/services/v1/easy/channels", null).body)) {
			known.add(channel.get("productid"));
		}

		// the sample again: its products are found anew, each of their channels counted once
		SimulatedBus.importSample(runtime);
		String counts = discover(runtime);
		Set<Object> found = new HashSet<Object>();
		int inputs = 0;
		int outputs = 0;
		for (Map<String, Object> channel : LinksTest.json(runtime.call("GET", "/services/v1/easy/channels", null).body)) {
			if (!known.contains(channel.get("productid"))) {
				found.add(channel.get("productid"));
				inputs += Boolean.TRUE.equals(channel.get("isinput")) ? 1 : 0;
				outputs += Boolean.TRUE.equals(channel.get("isoutput")) ? 1 : 0;
			}
		}
		assertTrue(counts, inputs > 0 && outputs > 0);
		assertTrue(counts, counts.contains("\"productscount\":" + found.size() + ","));
		assertTrue(counts, counts.contains("\"newinputsdiscovered\":" + inputs + ","));
		assertTrue(counts, counts.endsWith("\"newoutputsdiscovered\":" + outputs + "}"));
	}

	@Test
	public void cyclicDiscoveryPeriodAndSwitchAreKept() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String cyclic = DISCOVERY + "/cyclicdiscovery";
		runtime.await(cyclic, 200, 60000);
		try {
			assertEquals(204, runtime.call("PUT", cyclic, "{\"period\":900000}").status);
			String answer = runtime.call("GET", cyclic, null).body;
			assertTrue(answer, answer.contains("\"period\":900000"));
			assertTrue(answer, answer.contains("\"enabled\":false"));

			assertEquals(204, runtime.call("PUT", cyclic, "{\"enabled\":true}").status);
			answer = runtime.call("GET", cyclic, null).body;
			assertTrue(answer, answer.contains("\"enabled\":true"));
			assertTrue(answer, answer.contains("\"period\":900000"));
		} finally {
			runtime.call("PUT", cyclic, "{\"enabled\":false,\"period\":600000}");
		}
		String answer = runtime.call("GET", cyclic, null).body;
		assertTrue(answer, answer.contains("\"enabled\":false"));
		assertTrue(answer, answer.contains("\"period\":600000"));
	}

	/** Runs a factory discovery to its end; returns the discovery as it finished, then acknowledges it. */
	private static String discover(KnxBoxRuntime runtime) throws Exception {
		assertEquals(204, runtime.call("POST", DISCOVERY + "/startfactoryproducts", null).status);
		assertEquals(5, awaitState(runtime, 5, 2, 60000));
		String finished = runtime.call("GET", DISCOVERY, null).body;
		assertEquals(204, runtime.call("POST", DISCOVERY + "/finish", null).status);
		return finished;
	}

	/** Polls the discovery until its state is one of the two given, or the time is out. */
	private static int awaitState(KnxBoxRuntime runtime, int wanted, int orElse, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		int state = -1;
		while (System.currentTimeMillis() < end) {
			state = SimulatedBus.stateOf(runtime.call("GET", DISCOVERY, null).body);
			if (state == wanted || state == orElse) {
				return state;
			}
			Thread.sleep(200);
		}
		return state;
	}
}
