package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The download jobs of /v1/easy/downloader and /v1/easy/downloaditems: in batch mode a changed
 * parameter waits in the download item of its product until it is downloaded or cancelled.
 */
public class DownloadsTest {

	private static final String DOWNLOADER = "/services/v1/easy/downloader";
	private static final String ITEMS = "/services/v1/easy/downloaditems";
	private static final String PARAMETERS = "/services/v1/easy/channelparameters";

	/** Switch actuator channel 1: object 5, its parameters in property 101, the timer at 2. */
	private static final String TIMER = "catalog.parameter.TimerDuration";

	@Test
	public void batchDownloadSendsTheWaitingParameterToTheProduct() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String product = SimulatorTest.idOf(SimulatedBus.discovered(runtime), LinksTest.SWITCH_ACTUATOR);
		String channel = LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 1);
		String id = (String) ChannelsTest.parameter(runtime, channel, TIMER).get("id");
		assertEquals(204, runtime.call("POST", DOWNLOADER + "/setbatchmode", "").status);
		try {
			assertEquals(204, setTimer(runtime, id, "90"));
			// the request waits in the item of the product
			String item = runtime.call("GET", ITEMS + "/" + product, null).body;
			assertTrue(item, item.contains("\"state\":0"));
			String downloader = runtime.call("GET", DOWNLOADER, null).body;
			assertTrue(downloader, downloader.matches("\\{\"mode\":1,\"state\":0,.*\"nbitemspending\":[1-9].*"));
			assertFalse(java.util.Arrays.equals(new byte[] { 0, 90 },
					ChannelsTest.property(runtime, LinksTest.SWITCH_ACTUATOR, "5.101", 2, 2)));

			assertEquals(204, runtime.call("POST", ITEMS + "/download", null).status);
			assertArrayEquals(new byte[] { 0, 90 },
					ChannelsTest.awaitProperty(runtime, LinksTest.SWITCH_ACTUATOR, "5.101", 2, new byte[] { 0, 90 }));
			// the item is marked done once the answer of the product is handled
			for (long end = System.currentTimeMillis() + 30000; !(item = runtime.call("GET", ITEMS + "/" + product, null).body)
					.contains("\"state\":5") && System.currentTimeMillis() < end;) {
				Thread.sleep(250);
			}
			assertTrue(item, item.contains("\"state\":5"));
			assertTrue(runtime.call("GET", DOWNLOADER, null).body.contains("\"lastflushdate\""));
		} finally {
			setDirectMode(runtime);
			setTimer(runtime, id, "60");
		}
		assertTrue(runtime.call("GET", DOWNLOADER, null).body.startsWith("{\"mode\":0,"));
		// an unknown item: no content
		assertEquals(204, runtime.call("GET", ITEMS + "/4242", null).status);
	}

	@Test
	public void cancelledDownloadRestoresTheParameter() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		String channel = LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 2);
		String id = (String) ChannelsTest.parameter(runtime, channel, TIMER).get("id");
		String before = (String) ChannelsTest.parameter(runtime, channel, TIMER).get("value");
		assertEquals(204, runtime.call("POST", DOWNLOADER + "/setbatchmode", "").status);
		// the configurations learn the batch mode from an event, and only then keep what a change replaces
		Thread.sleep(2000);
		try {
			assertEquals(204, setTimer(runtime, id, "200"));
			assertEquals("200", ChannelsTest.parameter(runtime, channel, TIMER).get("value"));
			assertEquals(204, runtime.call("DELETE", ITEMS, null).status);
			// the cached channel is back, and nothing waits any more
			assertEquals(before, ChannelsTest.parameter(runtime, channel, TIMER).get("value"));
			String downloader = runtime.call("GET", DOWNLOADER, null).body;
			assertTrue(downloader, downloader.contains("\"nbitemspending\":0"));
		} finally {
			setDirectMode(runtime);
		}
	}

	@Test
	public void itemInErrorIsDownloadedOnceItsProductIsBack() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String product = SimulatorTest.idOf(SimulatedBus.discovered(runtime), LinksTest.PUSH_BUTTON);
		// push button channel 2, no function: object 6, its parameters in property 102, the action at 2
		String channel = LinksTest.channelOf(runtime, LinksTest.PUSH_BUTTON, 2);
		String id = (String) ChannelsTest.parameter(runtime, channel, "catalog.parameter.ButtonAction").get("id");
		String simulated = "/services/v1/system/simulation/product/" + LinksTest.PUSH_BUTTON;
		runtime.call("POST", simulated + "/disconnected", null);
		try {
			// in direct mode, the write to the unplugged product fails: its item is in error
			assertEquals(204, runtime.call("PUT", PARAMETERS + "/" + id, "{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.On\"}").status);
			String item = "";
			for (long end = System.currentTimeMillis() + 60000; !(item = runtime.call("GET", ITEMS + "/" + product, null).body)
					.contains("\"state\":3") && System.currentTimeMillis() < end;) {
				Thread.sleep(500);
			}
			assertTrue(item, item.contains("\"state\":3"));
		} finally {
			runtime.call("POST", simulated + "/connected", null);
		}
		assertEquals(204, runtime.call("POST", ITEMS + "/" + product + "/download", null).status);
		assertArrayEquals(new byte[] { 0 }, ChannelsTest.awaitProperty(runtime, LinksTest.PUSH_BUTTON, "6.102", 2, new byte[] { 0 }));
		runtime.call("PUT", PARAMETERS + "/" + id, "{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.Toggle\"}");
	}

	private static int setTimer(KnxBoxRuntime runtime, String id, String seconds) throws Exception {
		return runtime.call("PUT", PARAMETERS + "/" + id, "{\"id\":\"" + id + "\",\"value\":\"" + seconds + "\"}").status;
	}

	/**
	 * Back to direct mode, which looks for the coupler again: the first time, the box has no
	 * coupler configuration yet and waits for the user, who takes the coupler found as a new one.
	 */
	static void setDirectMode(final KnxBoxRuntime runtime) throws Exception {
		final int[] status = { -1 };
		Thread direct = new Thread() {
			@Override
			public void run() {
				try {
					status[0] = runtime.call("POST", DOWNLOADER + "/setdirectmode", "").status;
				} catch (Exception e) {
					status[0] = -2;
				}
			}
		};
		direct.start();
		long end = System.currentTimeMillis() + 30000;
		while (direct.isAlive() && System.currentTimeMillis() < end) {
			direct.join(300);
			if (direct.isAlive()) {
				runtime.call("POST", "/services/v1/system/coupler/conflict/2", null);
			}
		}
		direct.join(1000);
		assertEquals(204, status[0]);
	}
}
