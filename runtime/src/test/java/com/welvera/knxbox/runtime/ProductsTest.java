/*
 * Each test first waits for the simulated products through SimulatedBus.discovered and picks one
 * by serial number with SimulatorTest.idOf. It then checks the HTTP status and the JSON text of
 * one products job. Id 4242 stands for a product the installation does not hold. It gives 204 on
 * read and on removal, and 400 on update, reset, restart and duplicate.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The product jobs of /v1/easy/products/ on the discovered simulated products.
 */
public class ProductsTest {

	private static final String PRODUCTS = "/services/v1/easy/products/";

	@Test
	public void oneProductIsListedWithItsCatalogName() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String id = SimulatorTest.idOf(SimulatedBus.discovered(runtime), "0009A1000002");
		// With the language parameter set to en, the catalog name must come back as the English
		// text checked below.
		KnxBoxRuntime.Answer one = runtime.call("GET", PRODUCTS + id, null, "language", "en");
		assertEquals(one.toString(), 200, one.status);
		assertTrue(one.body, one.body.contains("\"serialnumber\":\"0009A1000002\""));
		assertTrue(one.body, one.body.contains("\"readonlyname\":\"4-fold push button\""));
		// the four push button channels
		assertTrue(one.body, one.body.matches("(?s).*\"channelids\":\\[\"-?\\d+\",\"-?\\d+\",\"-?\\d+\",\"-?\\d+\"\\].*"));
		// an unknown product: no content
		assertEquals(204, runtime.call("GET", PRODUCTS + "4242", null, "language", "en").status);
	}

	@Test
	public void updateKeepsTheEditedLabels() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String id = SimulatorTest.idOf(SimulatedBus.discovered(runtime), "0009A1000001");
		String before = runtime.call("GET", PRODUCTS + id, null).body;
		// The earlier body is put back in finally, so the edited labels do not stay on the
		// product; the status of that restore is not checked.
		try {
			assertEquals(204, runtime.call("PUT", PRODUCTS + id,
					"{\"name\":\"Disc light\",\"landmark\":\"DL1\",\"use\":\"lighting\"}").status);
			String after = runtime.call("GET", PRODUCTS + id, null).body;
			assertTrue(after, after.contains("\"name\":\"Disc light\""));
			assertTrue(after, after.contains("\"landmark\":\"DL1\""));
			assertTrue(after, after.contains("\"use\":\"lighting\""));
		} finally {
			runtime.call("PUT", PRODUCTS + id, before);
		}
		// an unknown product is refused by the product exception mapper
		assertEquals(400, runtime.call("PUT", PRODUCTS + "4242", "{\"name\":\"x\"}").status);
	}

	@Test
	public void jobsOnAnUnknownProductAreRefused() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		// Only waits for the discovery; the returned list is not needed here.
		SimulatedBus.discovered(runtime);
		assertEquals(400, runtime.call("POST", PRODUCTS + "4242/reset", null).status);
		assertEquals(400, runtime.call("POST", PRODUCTS + "4242/restart", null).status);
		// Duplicate with two unknown ids is refused the same way as the single-product jobs.
		assertEquals(400, runtime.call("POST", PRODUCTS + "duplicate", "{\"productsourceid\":4242,\"producttargetid\":4243}").status);
		// removing a product that is not there is only logged
		assertEquals(204, runtime.call("DELETE", PRODUCTS + "4242", null).status);
	}

	@Test
	public void productIsDownloadedAndRestarted() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String id = SimulatorTest.idOf(SimulatedBus.discovered(runtime), "0009A1000003");
		// The single product's download comes before its restart; both answer 204 with no content.
		assertEquals(204, runtime.call("POST", PRODUCTS + id + "/downloadinstallation", null).status);
		// the restart waits for the simulated product's answer
		assertEquals(204, runtime.call("POST", PRODUCTS + id + "/restart", null).status);
	}
}
