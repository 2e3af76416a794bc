package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The jobs of /v1/system/coupler in the current installation: the discovery finds the simulation's
 * coupler, which the installation does not know yet; the user takes it as a new coupler
 * (conflict action NEW), and from then on it is the current coupler, found again by each discovery;
 * through it the factory discovery also reaches the RF products.
 */
public class CouplerTest {

	private static final String COUPLER = "/services/v1/system/coupler";
	private static final String DISCOVERY = "/services/v1/easy/discovery";
	private static final String SIMULATED_COUPLER = "\"serialnumber\":\"000920000001\"";
	/** CouplerConflictActionEnum.NEW */
	private static final int NEW = 2;
	/** CouplerConflictCauseEnum.COUPLER_FOUND */
	private static final String COUPLER_FOUND = "3";

	@Test
	public void couplerOnTheBusIsTakenAndDiscoveredAgain() throws Exception {
		final KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// a discovery that finds a coupler the installation lacks waits for the user's answer
			Future<KnxBoxRuntime.Answer> discovery = executor.submit(new Callable<KnxBoxRuntime.Answer>() {
				public KnxBoxRuntime.Answer call() throws Exception {
					return runtime.call("POST", COUPLER + "/discover", null);
				}
			});
			long end = System.currentTimeMillis() + 30000;
			KnxBoxRuntime.Answer current = runtime.call("GET", COUPLER + "/current", null);
			while (!current.body.contains(SIMULATED_COUPLER) && System.currentTimeMillis() < end) {
				KnxBoxRuntime.Answer resolved = runtime.call("POST", COUPLER + "/conflict/" + NEW, null);
				assertTrue(resolved.toString(), resolved.status == 200 || resolved.status == 204);
				Thread.sleep(250);
				current = runtime.call("GET", COUPLER + "/current", null);
			}
			assertEquals(200, current.status);
			assertEquals("{" + SIMULATED_COUPLER + ",\"available\":true}", current.body.trim());
			assertEquals(204, discovery.get(30, TimeUnit.SECONDS).status);
		} finally {
			executor.shutdownNow();
		}

		// the coupler now in the installation is found again without asking
		long start = System.currentTimeMillis();
		assertEquals(204, runtime.call("POST", COUPLER + "/discover", null).status);
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertEquals(COUPLER_FOUND, runtime.call("POST", COUPLER + "/conflict/" + NEW, null).body.trim());
		assertEquals("{" + SIMULATED_COUPLER + ",\"available\":true}", runtime.call("GET", COUPLER + "/current", null).body.trim());

		// with the coupler, the factory discovery also finds the two RF products behind it
		assertEquals(204, runtime.call("POST", DISCOVERY + "/startfactoryproducts", null).status);
		String state = "";
		for (long end = System.currentTimeMillis() + 90000; SimulatedBus.stateOf(state) != 5 && System.currentTimeMillis() < end;) {
			Thread.sleep(250);
			state = runtime.call("GET", DISCOVERY, null).body;
		}
		assertTrue(state, state.contains("\"newproductsrfdiscovered\":2"));
		assertEquals(204, runtime.call("POST", DISCOVERY + "/finish", null).status);
		String products = runtime.call("GET", "/services/v1/easy/products/", null).body;
		assertTrue(products, products.contains("\"serialnumber\":\"0009B1000001\"") && products.contains("\"serialnumber\":\"0009B1000002\""));
	}
}
