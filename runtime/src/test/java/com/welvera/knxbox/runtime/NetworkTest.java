/*
 * Checks that the REST interface list matches the interfaces the JDK reports as up and not
 * loopback. It also checks that a PUT is accepted for a listed interface and refused for an
 * unknown one. The second test registers a proxy EventHandler in the OSGi framework and restarts
 * the network provider bundle. It then polls the collected topics until REMOVED, ADDED and UPDATED
 * appear or ten seconds pass.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The job of /v1/network/interfaces: the network interfaces of this machine, as the generic
 * network provider gives them to the network manager. Updates reach no machine setting here, as
 * the network commands are off. The changes of the interfaces are posted under the REST topics.
 */
public class NetworkTest {

	private static final String INTERFACES = "/services/v1/network/interfaces/";

	private static final String REST_TOPIC = "com/welvera/server/networkinterface/";

	@Test
	public void interfacesOfThisMachineAreListedAndAnUnknownOneIsNotUpdated() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		List<String> expected = new ArrayList<String>();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// The service must list exactly the interfaces that are up and not loopback, so no
			// other filter applies to the expected names.
			if (nif.isUp() && !nif.isLoopback()) {
				expected.add(nif.getName());
			}
		}

		String listed = runtime.await(INTERFACES, 200, 60000).body;
		List<String> names = new ArrayList<String>();
		// Takes each name field out of the JSON text by regex, without parsing the body.
		Matcher name = Pattern.compile("\"name\":\"([^\"]+)\"").matcher(listed);
		while (name.find()) {
			names.add(name.group(1));
		}
		// Both lists are sorted because the JDK and the service may give them in different orders;
		// the listed body serves as the failure message.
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
		// The 500 body must be 36 characters of lowercase hex digits and dashes, the shape of a
		// UUID, and the listing must not gain the unknown name.
		assertTrue(unknown.body, unknown.body.matches("[0-9a-f-]{36}"));
		assertFalse(runtime.call("GET", INTERFACES, null).body.contains("nosuch9"));
	}

	@Test
	public void changesOfTheInterfacesArePostedUnderTheRestTopics() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		BundleContext context = Framework.context(runtime);
		// Takes the first EventAdmin service found; if none is registered, the index fails.
		ServiceReference<?> eventAdmin = context.getAllServiceReferences("org.osgi.service.event.EventAdmin", null)[0];
		// Written from the event delivery thread and read by the polling loops below, hence a
		// concurrent list.
		final List<String> topics = new CopyOnWriteArrayList<String>();
		// The EventHandler type is loaded through the EventAdmin's bundle, so that the proxy
		// implements the class as that bundle sees it rather than as the test's class loader does.
		Class<?> handlerType = eventAdmin.getBundle().loadClass("org.osgi.service.event.EventHandler");
		// The proxy stores the topic that getTopic gives, called reflectively on each handled
		// event. It answers equals and hashCode by identity and returns null for every other
		// method.
		Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] { handlerType },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getName().equals("handleEvent")) {
							topics.add((String) args[0].getClass().getMethod("getTopic").invoke(args[0]));
						}
						return method.getName().equals("equals") ? proxy == args[0]
								: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
					}
				});
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		// The trailing * subscribes the handler to every topic under the REST prefix.
		properties.put("event.topics", REST_TOPIC + "*");
		ServiceRegistration<?> listener = context.registerService(handlerType.getName(), handler, properties);
		try {
			// the network provider leaves and comes back: its interfaces are removed, then added
			for (Bundle bundle : context.getBundles()) {
				// Each bundle with that symbolic name is restarted; if none is found, the wait
				// below runs out and the assertion fails.
				if ("com.zalnoren.mbs.generic".equals(bundle.getSymbolicName())) {
					bundle.stop();
					bundle.start();
				}
			}
			// Polls every 100 ms for up to 10 s until ADDED is seen. REMOVED is only checked
			// afterwards, since it comes before ADDED.
			for (long end = System.currentTimeMillis() + 10000; !topics.contains(REST_TOPIC + "ADDED")
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(100);
			}
			assertTrue(topics.toString(), topics.contains(REST_TOPIC + "REMOVED") && topics.contains(REST_TOPIC + "ADDED"));

			// an interface whose configuration is written is posted as updated
			Matcher name = Pattern.compile("\"name\":\"([^\"]+)\"").matcher(runtime.await(INTERFACES, 200, 60000).body);
			// With no listed interface, the UPDATED check is skipped.
			if (name.find()) {
				assertEquals(204, runtime.call("PUT", INTERFACES, "[{\"name\":\"" + name.group(1)
						+ "\",\"ipautoconfiguration\":true,\"dnsautoconfiguration\":true}]").status);
				for (long end = System.currentTimeMillis() + 10000; !topics.contains(REST_TOPIC + "UPDATED")
						&& System.currentTimeMillis() < end;) {
					Thread.sleep(100);
				}
				assertTrue(topics.toString(), topics.contains(REST_TOPIC + "UPDATED"));
			}
		} finally {
			// Unregisters the handler even when a check fails, so that it stops collecting events
			// after this test.
			listener.unregister();
		}
	}
}
