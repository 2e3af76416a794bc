/*
 * Drives the box's REST media and configuration services through the shared KnxBoxRuntime. The
 * first test checks the state of medium 1 before, during and after a disconnect, and the second
 * reads the box configuration once the service answers.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The jobs of /v1/knx/media and /v1/knx/configuration: the KNX media is the simulator's data link,
 * which the user disconnects and connects again.
 */
public class MediaTest {

	private static final String MEDIA = "/services/v1/knx/media";

	@Test
	public void mediaIsConnectedAndIsDisconnectedAndConnectedAgain() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		KnxBoxRuntime.Answer medias = runtime.await(MEDIA, 200, 60000);
		assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", medias.body.trim());
		// The connect sits in finally, so that a failed check does not leave medium 1 disconnected
		// for the code that runs after it.
		try {
			assertEquals(204, runtime.call("POST", MEDIA + "/1/disconnect", null).status);
			assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":0}]", runtime.call("GET", MEDIA, null).body.trim());
			assertEquals("{\"id\":1,\"mediatype\":0,\"mediastate\":0}", runtime.call("GET", MEDIA + "/1", null).body.trim());
		} finally {
			assertEquals(204, runtime.call("POST", MEDIA + "/1/connect", null).status);
		}
		// After the connect, mediastate must be back to 1, the value seen before the disconnect.
		assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", runtime.call("GET", MEDIA, null).body.trim());
	}

	@Test
	public void configurationGivesTheIndividualAddressOfTheBox() throws Exception {
		KnxBoxRuntime.Answer configuration = KnxBoxRuntime.get().await("/services/v1/knx/configuration", 200, 60000);
		assertEquals("{\"physicaladdress\":\"1.5.254\",\"domainaddress\":0,\"pincode\":0}", configuration.body.trim());
	}
}
