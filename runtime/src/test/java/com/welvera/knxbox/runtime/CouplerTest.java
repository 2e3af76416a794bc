package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

/**
 * The jobs of /v1/system/coupler in the current installation: the discovery finds the simulation's
 * coupler, which the installation does not know yet; the user takes it as a new coupler
 * (conflict action NEW), and from then on it is the current coupler, found again by each discovery;
 * through it the factory discovery also reaches the RF products, which can then be linked.
 */
public class CouplerTest {

	private static final String COUPLER = "/services/v1/system/coupler";
	private static final String DISCOVERY = "/services/v1/easy/discovery";
	private static final String SIMULATED_COUPLER = "\"serialnumber\":\"000920000001\"";
	/** CouplerConflictActionEnum.NEW */
	private static final int NEW = 2;
	/** CouplerConflictCauseEnum.COUPLER_FOUND */
	private static final String COUPLER_FOUND = "3";
	private static final String RF_SWITCH_ACTUATOR = "0009B1000001";
	private static final String RF_PUSH_BUTTON = "0009B1000002";

	@Test
	public void couplerOnTheBusIsTakenAndDiscoveredAgain() throws Exception {
		final KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);

		// the web UI learns from this REST event that the coupler has become available
		Bundle events = Framework.context(runtime).getAllServiceReferences("org.osgi.service.event.EventAdmin", null)[0].getBundle();
		final BlockingQueue<Object> available = new LinkedBlockingQueue<Object>();
		Dictionary<String, Object> topics = new Hashtable<String, Object>();
		topics.put("event.topics", "com/welvera/txa100/couplerAvailableChanged");
		Class<?> eventHandler = events.loadClass("org.osgi.service.event.EventHandler");
		Object handler = Proxy.newProxyInstance(eventHandler.getClassLoader(), new Class<?>[] { eventHandler }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("handleEvent")) {
					available.add(Framework.invoke(args[0], "getProperty", "available"));
				}
				return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
			}
		});
		ServiceRegistration<?> registration = events.getBundleContext().registerService("org.osgi.service.event.EventHandler", handler, topics);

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
			assertEquals(Boolean.TRUE, available.poll(10, TimeUnit.SECONDS));
		} finally {
			executor.shutdownNow();
			registration.unregister();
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
		for (long end = System.currentTimeMillis() + 180000; SimulatedBus.stateOf(state) != 5 && System.currentTimeMillis() < end;) {
			Thread.sleep(250);
			state = runtime.call("GET", DISCOVERY, null).body;
		}
		assertTrue(state, state.contains("\"newproductsrfdiscovered\":2"));
		assertEquals(204, runtime.call("POST", DISCOVERY + "/finish", null).status);
		String products = runtime.call("GET", "/services/v1/easy/products/", null).body;
		assertTrue(products, products.contains("\"serialnumber\":\"0009B1000001\"") && products.contains("\"serialnumber\":\"0009B1000002\""));

		// an RF link (SEC products): the actuator learns the push button's serial number with the
		// address that the push button keeps from its factory link
		String button = LinksTest.channelOf(runtime, products, RF_PUSH_BUTTON, 1);
		String actuator = LinksTest.channelOf(runtime, products, RF_SWITCH_ACTUATOR, 1);
		KnxBoxRuntime.Answer posted = runtime.call("POST", "/services/v1/easy/linksset", "[{\"inputids\":[\"" + button
				+ "\"],\"outputids\":[\"" + actuator + "\"]}]");
		assertEquals(posted.toString(), 200, posted.status);
		Map<String, Object> link = LinksTest.awaitLink(runtime, button, 1);
		assertEquals(link.toString(), 2.0, link.get("state"));
		Set<String> held = rfAddresses(runtime, RF_PUSH_BUTTON);
		assertEquals(held.toString(), 1, held.size());
		Set<String> learned = rfAddresses(runtime, RF_SWITCH_ACTUATOR);
		for (long end = System.currentTimeMillis() + 10000; !learned.containsAll(held) && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
			learned = rfAddresses(runtime, RF_SWITCH_ACTUATOR);
		}
		assertTrue(learned + " lacks " + held, learned.containsAll(held));
	}

	/** The extended group addresses (hexadecimal) that the simulated RF product holds. */
	private static Set<String> rfAddresses(KnxBoxRuntime runtime, String serial) throws Exception {
		Set<String> addresses = new HashSet<String>();
		for (Object datapoint : ((Map<?, ?>) LinksTest.simulated(runtime, serial).get("groupAddresses")).values()) {
			for (Object bytes : ((Map<?, ?>) datapoint).values()) {
				addresses.add(String.format("%0" + (2 * ((byte[]) bytes).length) + "x", new BigInteger(1, (byte[]) bytes)));
			}
		}
		return addresses;
	}
}
