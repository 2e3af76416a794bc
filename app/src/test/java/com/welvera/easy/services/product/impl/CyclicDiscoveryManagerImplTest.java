package com.welvera.easy.services.product.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welvera.easy.services.product.utils.ServiceExecutor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.event.Event;

/**
 * The date of the last cyclic discovery, as GET /v1/easy/discovery/cyclicdiscovery shows it: a
 * change of the period or of the switch posts an update event, which is no discovery.
 */
public class CyclicDiscoveryManagerImplTest {

	private static final String TOPIC = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/";

	@Test
	public void onlyAnEndedCyclicDiscoveryGivesTheLastDate() {
		CyclicDiscoveryManagerImpl manager = new CyclicDiscoveryManagerImpl();
		manager.bindProductExecutorService((ServiceExecutor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceExecutor.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				}));
		manager.doHandleEvent(new Event(TOPIC + "UPDATED", (Map<String, ?>) null));
		assertNull(manager.getLastCyclicDiscoveryDate());

		manager.doHandleEvent(new Event(TOPIC + "FINISHED", (Map<String, ?>) null));
		assertNotNull(manager.getLastCyclicDiscoveryDate());
	}
}
