/*
 * Exercises the channel and channel-parameter REST resources against the products that discovery
 * finds on the simulated bus. Each test takes the shared runtime, makes sure discovery has run,
 * and looks up channel ids through LinksTest helpers before calling the resources and checking
 * status codes and JSON bodies. Writes are undone in finally blocks, so later tests on the same
 * runtime see the original labels and parameter values. Values that reach the simulated product
 * are polled through awaitProperty and property until they arrive or a deadline passes.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The channel and parameter jobs of /v1/easy/channels and /v1/easy/channelparameters on the
 * discovered simulated products.
 */
public class ChannelsTest {

	private static final String CHANNELS = "/services/v1/easy/channels";
	private static final String PARAMETERS = "/services/v1/easy/channelparameters";

	@Test
	public void channelsOfTheDiscoveredProductsAreListed() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String products = SimulatedBus.discovered(runtime);
		String button = SimulatorTest.idOf(products, LinksTest.PUSH_BUTTON);
		String actuator = SimulatorTest.idOf(products, LinksTest.SWITCH_ACTUATOR);
		int inputs = 0;
		int outputs = 0;
		// Only channels of the push button and the actuator are counted; channels of any other
		// discovered product fall through both branches.
		for (Map<String, Object> channel : LinksTest.json(runtime.call("GET", CHANNELS, null).body)) {
			if (button.equals(channel.get("productid"))) {
				assertEquals(channel.toString(), Boolean.TRUE, channel.get("isinput"));
				inputs++;
			} else if (actuator.equals(channel.get("productid"))) {
				assertEquals(channel.toString(), Boolean.TRUE, channel.get("isoutput"));
				outputs++;
			}
		}
		assertEquals(4, inputs);
		assertEquals(2, outputs);

		String id = LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 2);
		KnxBoxRuntime.Answer one = runtime.call("GET", CHANNELS + "/" + id, null, "language", "en");
		assertEquals(one.toString(), 200, one.status);
		// The body is matched as raw text, so this check also depends on productid being followed
		// directly by index in the JSON.
		assertTrue(one.body, one.body.contains("\"productid\":\"" + actuator + "\",\"index\":2,"));
		// an unknown channel: no content
		assertEquals(204, runtime.call("GET", CHANNELS + "/4242", null).status);
	}

	@Test
	public void editedChannelLabelsAreReadBack() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		String id = LinksTest.channelOf(runtime, LinksTest.PUSH_BUTTON, 3);
		// The whole channel body is kept so the finally block can PUT it back, which restores name
		// and landmark even when an assertion fails.
		String before = runtime.call("GET", CHANNELS + "/" + id, null).body;
		try {
			assertEquals(204, runtime.call("PUT", CHANNELS + "/" + id, "{\"name\":\"Hall button\",\"landmark\":\"HB3\"}").status);
			String after = runtime.call("GET", CHANNELS + "/" + id, null).body;
			assertTrue(after, after.contains("\"name\":\"Hall button\""));
			assertTrue(after, after.contains("\"landmark\":\"HB3\""));
		} finally {
			runtime.call("PUT", CHANNELS + "/" + id, before);
		}
		// an unknown channel is refused by the channel exception mapper
		assertEquals(400, runtime.call("PUT", CHANNELS + "/4242", "{\"name\":\"x\"}").status);
	}

	@Test
	public void parameterValueIsWrittenToTheProduct() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// switch actuator channel 1: object 5, its parameters in property 101, the switch mode at 1
		String channel = LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 1);
		Map<String, Object> mode = parameter(runtime, channel, "catalog.parameter.SwitchMode");
		assertEquals("catalog.parameter.value.Normal", mode.get("value"));
		assertEquals(mode.toString(), 2, ((List<?>) mode.get("values")).size());
		String id = (String) mode.get("id");
		try {
			// This write goes through the channel's nested path, while the restore in the finally
			// block uses the flat parameters path; both address the same parameter id.
			assertEquals(204, runtime.call("PUT", CHANNELS + "/" + channel + "/channelparameters/" + id,
					"{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.Timer\"}").status);
			String read = runtime.call("GET", PARAMETERS + "/" + id, null).body;
			assertTrue(read, read.contains("\"value\":\"catalog.parameter.value.Timer\""));
			// Timer is expected as byte 1 at index 1 of property 101 of object 5, and after the
			// restore Normal is expected as byte 0.
			assertArrayEquals(new byte[] { 1 }, awaitProperty(runtime, LinksTest.SWITCH_ACTUATOR, "5.101", 1, new byte[] { 1 }));
		} finally {
			runtime.call("PUT", PARAMETERS + "/" + id, "{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.Normal\"}");
		}
		assertArrayEquals(new byte[] { 0 }, awaitProperty(runtime, LinksTest.SWITCH_ACTUATOR, "5.101", 1, new byte[] { 0 }));
	}

	@Test
	public void buttonActionWithoutFunctionIsWrittenToTheChannelObject() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		// push button channel 3, no function yet: object 7, its parameters in property 103, the action at 2
		String channel = LinksTest.channelOf(runtime, LinksTest.PUSH_BUTTON, 3);
		// This confirms that channel 3 still has no function, which is the case this test covers.
		assertTrue(runtime.call("GET", CHANNELS + "/" + channel, null).body.contains("\"selectedfunction\":0"));
		String id = (String) parameter(runtime, channel, "catalog.parameter.ButtonAction").get("id");
		try {
			assertEquals(204, runtime.call("PUT", CHANNELS + "/" + channel + "/channelparameters/" + id,
					"{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.Off\"}").status);
			assertArrayEquals(new byte[] { 1 }, awaitProperty(runtime, LinksTest.PUSH_BUTTON, "7.103", 2, new byte[] { 1 }));
		} finally {
			runtime.call("PUT", PARAMETERS + "/" + id, "{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.Toggle\"}");
		}
	}

	@Test
	public void unknownParametersAndValuesAreRefused() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		String channel = LinksTest.channelOf(runtime, LinksTest.SWITCH_ACTUATOR, 1);
		String id = (String) parameter(runtime, channel, "catalog.parameter.SwitchMode").get("id");
		// a label that the catalog does not list for the parameter
		assertEquals(400, runtime.call("PUT", PARAMETERS + "/" + id, "{\"id\":\"" + id + "\",\"value\":\"catalog.parameter.value.Bogus\"}").status);
		// A refused value must leave the stored value unchanged.
		assertEquals("catalog.parameter.value.Normal", parameter(runtime, channel, "catalog.parameter.SwitchMode").get("value"));
		// an unknown parameter
		assertEquals(400, runtime.call("GET", PARAMETERS + "/4242", null).status);
		assertEquals(400, runtime.call("PUT", PARAMETERS + "/4242", "{\"id\":\"4242\",\"value\":\"1\"}").status);
		// An unknown channel yields an empty JSON array here, unlike the 400 returned for an
		// unknown parameter id.
		assertEquals("[]", runtime.call("GET", CHANNELS + "/4242/channelparameters", null).body);
	}

	/** The parameter of that name of the channel, as GET /channels/{id}/channelparameters lists it. */
	static Map<String, Object> parameter(KnxBoxRuntime runtime, String channel, String name) throws Exception {
		// The first listed parameter whose name matches is returned; if none matches, the
		// AssertionError carries the full body so the failing test shows what was listed.
		String parameters = runtime.call("GET", CHANNELS + "/" + channel + "/channelparameters", null).body;
		for (Map<String, Object> parameter : LinksTest.json(parameters)) {
			if (name.equals(parameter.get("name"))) {
				return parameter;
			}
		}
		throw new AssertionError("no " + name + " in " + parameters);
	}

	/**
	 * Waits until the simulated product holds the expected value at that index of the property
	 * ("object.property"), the parameter in its first bytes; returns those bytes.
	 */
	static byte[] awaitProperty(KnxBoxRuntime runtime, String serial, String property, int index, byte[] expected)
			throws Exception {
		// The deadline is 30 seconds. The first read happens before the loop, so a value that is
		// already in place returns without sleeping. If the value never matches, the last read is
		// returned, which may be null, and the caller's assertArrayEquals reports the mismatch.
		long end = System.currentTimeMillis() + 30000;
		byte[] value = property(runtime, serial, property, index, expected.length);
		while (!java.util.Arrays.equals(expected, value) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			value = property(runtime, serial, property, index, expected.length);
		}
		return value;
	}

	/** The first bytes of the value that the simulated product holds at that index of the property. */
	static byte[] property(KnxBoxRuntime runtime, String serial, String property, int index, int length) throws Exception {
		// The simulated product's "properties" map is keyed by "object.property", such as "5.101";
		// each entry maps the index, as a string, to its bytes.
		Map<?, ?> values = (Map<?, ?>) ((Map<?, ?>) LinksTest.simulated(runtime, serial).get("properties")).get(property);
		// The result is null when the property or the index is absent.
		byte[] bytes = values == null ? null : (byte[]) values.get(String.valueOf(index));
		// copyOf keeps only the first length bytes and pads with zeros when fewer are stored. For
		// example, stored bytes {1, 7, 3} with length 1 give {1}.
		return bytes == null ? null : java.util.Arrays.copyOf(bytes, length);
	}
}
