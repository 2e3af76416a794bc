package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Shared test support: puts the sample simulation on the simulated bus and runs the factory
 * discovery once per test JVM, as the web UI does (import, start, poll the state, finish), and
 * hands back the products the program then lists.
 */
public final class SimulatedBus {

	/** The sample simulation data that ships with the simulator. */
	public static final File SAMPLE = new File("../app/src/main/resources/simulation/SimulationData.sbus");

	/** Codes of DiscoveryState in the discovery's JSON. */
	private static final int FAILED = 2;
	private static final int CANCELED = 4;
	private static final int FINISHED = 5;

	private static final long TIMEOUT_MILLIS = 180000;

	private static String discovered;
	private static String rfDiscovered;

	private SimulatedBus() {
	}

	/**
	 * Imports the sample simulation and runs a factory discovery on it (once per JVM); returns the
	 * JSON list of GET /v1/easy/products/ after it ended.
	 */
	public static synchronized String discovered(KnxBoxRuntime runtime) throws Exception {
		if (discovered == null) {
			discovered = discover(runtime);
		}
		return discovered;
	}

	/**
	 * After {@link #discovered}, takes the simulation's coupler as a new coupler of the installation
	 * and runs the factory discovery again, which finds the RF products behind it (once per JVM);
	 * returns the JSON list of the products then.
	 */
	public static synchronized String rfDiscovered(final KnxBoxRuntime runtime) throws Exception {
		if (rfDiscovered == null) {
			discovered(runtime);
			takeCoupler(runtime);
			rfDiscovered = discover(runtime);
		}
		return rfDiscovered;
	}

	/** Takes the simulation's coupler as the installation's coupler, unless it is already. */
	static void takeCoupler(final KnxBoxRuntime runtime) throws Exception {
		String available = "{\"serialnumber\":\"000920000001\",\"available\":true}";
		if (available.equals(runtime.call("GET", "/services/v1/system/coupler/current", null).body.trim())) {
			return;
		}
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<KnxBoxRuntime.Answer> discovery = executor.submit(new Callable<KnxBoxRuntime.Answer>() {
				public KnxBoxRuntime.Answer call() throws Exception {
					return runtime.call("POST", "/services/v1/system/coupler/discover", null);
				}
			});
			long end = System.currentTimeMillis() + 30000;
			while (!available.equals(runtime.call("GET", "/services/v1/system/coupler/current", null).body.trim())
					&& System.currentTimeMillis() < end) {
				// the user takes the coupler found as a new one (CouplerConflictActionEnum.NEW)
				runtime.call("POST", "/services/v1/system/coupler/conflict/2", null);
				Thread.sleep(250);
			}
			assertEquals(204, discovery.get(70, TimeUnit.SECONDS).status);
		} finally {
			executor.shutdownNow();
		}
		assertEquals(available, runtime.call("GET", "/services/v1/system/coupler/current", null).body.trim());
	}

	/** Imports the sample simulation file into the simulator and waits until it is loaded. */
	public static void importSample(KnxBoxRuntime runtime) throws Exception {
		check(runtime.await("/services/v1/system/simulation/getLoadingSimulationState", 200, TIMEOUT_MILLIS));
		check(runtime.upload("/services/v1/system/simulation/import", SAMPLE, "filename", SAMPLE.getName(),
				"resetfactory", "false"));
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			KnxBoxRuntime.Answer loading = runtime.call("GET", "/services/v1/system/simulation/getLoadingSimulationState", null);
			KnxBoxRuntime.Answer products = runtime.call("GET", "/services/v1/system/simulation/products", null);
			if ("false".equals(loading.body.trim()) && products.status == 200 && products.body.contains("serial")) {
				return;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("the simulation did not load in time");
	}

	/**
	 * The UI works in a current installation: when there is none, creates one and opens it (the
	 * discovery marks it as checked for the ready mode).
	 */
	public static void openInstallation(KnxBoxRuntime runtime) throws Exception {
		check(runtime.await("/services/v1/system/installations", 200, TIMEOUT_MILLIS));
		if (runtime.call("GET", "/services/v1/system/installations/current", null).status == 200) {
			return;
		}
		String created = check(runtime.call("POST", "/services/v1/system/installations", "{\"name\":\"Simulated bus\"}")).body;
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"?(-?\\d+)").matcher(created);
		if (!id.find()) {
			throw new IllegalStateException("no installation id in " + created);
		}
		check(runtime.call("POST", "/services/v1/system/installations/" + id.group(1) + "/open", null));
	}

	private static String discover(KnxBoxRuntime runtime) throws Exception {
		if (discovered == null) {
			check(runtime.await("/services/v1/easy/discovery", 200, TIMEOUT_MILLIS));
			openInstallation(runtime);
			importSample(runtime);
		}
		check(runtime.call("POST", "/services/v1/easy/discovery/startfactoryproducts", null));
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		int state = -1;
		while (System.currentTimeMillis() < end) {
			KnxBoxRuntime.Answer answer = check(runtime.call("GET", "/services/v1/easy/discovery", null));
			state = stateOf(answer.body);
			if (state == FINISHED || state == FAILED || state == CANCELED) {
				break;
			}
			Thread.sleep(250);
		}
		if (state != FINISHED) {
			throw new IllegalStateException("the factory discovery ended in state " + state);
		}
		check(runtime.call("POST", "/services/v1/easy/discovery/finish", null));
		return check(runtime.call("GET", "/services/v1/easy/products/", null, "language", "en")).body;
	}

	/** The "state" code of a discovery JSON, or -1. */
	static int stateOf(String json) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"state\"\\s*:\\s*(\\d+)").matcher(json);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static KnxBoxRuntime.Answer check(KnxBoxRuntime.Answer answer) {
		if (answer == null || answer.status < 200 || answer.status >= 300) {
			throw new IllegalStateException("unexpected answer: " + answer);
		}
		return answer;
	}
}
