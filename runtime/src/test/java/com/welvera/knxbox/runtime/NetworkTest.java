package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The job of /v1/network/interfaces: the network interfaces of this machine, as the generic
 * network provider gives them to the network manager. Updates reach no machine setting here, as
 * the network commands are off.
 */
public class NetworkTest {

	private static final String INTERFACES = "/services/v1/network/interfaces/";

	@Test
	public void interfacesOfThisMachineAreListedAndAnUnknownOneIsNotUpdated() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		List<String> expected = new ArrayList<String>();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (nif.isUp() && !nif.isLoopback()) {
				expected.add(nif.getName());
			}
		}

		String listed = runtime.await(INTERFACES, 200, 60000).body;
		List<String> names = new ArrayList<String>();
		Matcher name = Pattern.compile("\"name\":\"([^\"]+)\"").matcher(listed);
		while (name.find()) {
			names.add(name.group(1));
		}
		Collections.sort(expected);
		Collections.sort(names);
		assertEquals(listed, expected, names);

		// a listed interface takes an automatic configuration; an unknown one is refused
		if (!names.isEmpty()) {
			assertEquals(204, runtime.call("PUT", INTERFACES, "[{\"name\":\"" + names.get(0)
					+ "\",\"ipautoconfiguration\":true,\"dnsautoconfiguration\":true}]").status);
		}
		KnxBoxRuntime.Answer unknown = runtime.call("PUT", INTERFACES,
				"[{\"name\":\"nosuch9\",\"ipautoconfiguration\":true,\"dnsautoconfiguration\":true}]");
		assertEquals(500, unknown.status);
		assertTrue(unknown.body, unknown.body.matches("[0-9a-f-]{36}"));
		assertFalse(runtime.call("GET", INTERFACES, null).body.contains("nosuch9"));
	}
}
