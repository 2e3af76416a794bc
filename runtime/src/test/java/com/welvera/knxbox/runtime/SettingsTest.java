package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The jobs of /v1/system/usersettings and /v1/system/rockersettings: what is written is read back,
 * also after a restart of the runtime, and a body that is no settings is refused as the code does.
 * Each test writes the value it found back at its end.
 */
public class SettingsTest {

	private static final String USER = "/services/v1/system/usersettings";
	private static final String ROCKER = "/services/v1/system/rockersettings";

	@Test
	public void userSettingsAreWrittenAndReadBack() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String before = runtime.await(USER, 200, 60000).body.trim();
		boolean browsed = before.equals("{\"hasbrowsedwizard\":true}");
		String changed = "{\"hasbrowsedwizard\":" + !browsed + "}";
		try {
			assertEquals(204, runtime.call("PUT", USER, changed).status);
			assertEquals(changed, runtime.call("GET", USER, null).body.trim());
			// no JSON object, or no body at all: a server error, and the settings stay
			assertEquals(500, runtime.call("PUT", USER, "wizard").status);
			assertEquals(500, runtime.call("PUT", USER, "").status);
			assertEquals(changed, runtime.call("GET", USER, null).body.trim());
			// kept in the data folder: still there after a restart of the runtime
			runtime.restart();
			assertEquals(changed, runtime.await(USER, 200, 60000).body.trim());
		} finally {
			assertEquals(204, runtime.call("PUT", USER, before).status);
		}
		assertEquals(before, runtime.call("GET", USER, null).body.trim());
	}

	@Test
	public void rockerSettingsAreWrittenAndReadBack() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		String before = runtime.await(ROCKER, 200, 60000).body.trim();
		boolean activated = before.equals("{\"rockeractivated\":true}");
		String changed = "{\"rockeractivated\":" + !activated + "}";
		try {
			assertEquals(204, runtime.call("PUT", ROCKER, changed).status);
			assertEquals(changed, runtime.call("GET", ROCKER, null).body.trim());
			// no JSON object is a server error; no body at all leaves the setting as it is
			assertEquals(500, runtime.call("PUT", ROCKER, "rocker").status);
			assertEquals(204, runtime.call("PUT", ROCKER, "").status);
			assertEquals(changed, runtime.call("GET", ROCKER, null).body.trim());
		} finally {
			assertEquals(204, runtime.call("PUT", ROCKER, before).status);
		}
		assertEquals(before, runtime.call("GET", ROCKER, null).body.trim());
	}
}
