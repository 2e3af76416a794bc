package com.welvera.easy.services.product.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.knxng.services.requestresponse.RequestManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.osgi.service.event.Event;

/**
 * The addresses of the products in programming mode, as the reset of unknown TP products reads
 * them: those of the answer when the read ends, none when it ends in error.
 */
public class ProductKnxServiceImplTest {

	@Test
	public void addressesInProgrammingModeAreThoseOfAFinishedReadAndNoneOfAFailedOne() throws Exception {
		Set<IndividualAddress> read = Collections.singleton(new IndividualAddress(0x0203));
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("IndividualAddresses", read);
		Map<String, Object> finished = new HashMap<String, Object>();
		finished.put("responseProperties", response);
		assertEquals(read, service(new Event("com/welvera/knxng/services/requestEvent/Request/FINISHED", finished))
				.readIndividualAddressesOfProductsInAddressingMode());

		// the error event of a failed request carries no response
		Map<String, Object> error = new HashMap<String, Object>();
		error.put("id", Long.valueOf(1));
		assertTrue(service(new Event("com/welvera/knxng/services/requestEvent/Request/ERROR", error))
				.readIndividualAddressesOfProductsInAddressingMode().isEmpty());
		assertTrue(service(null).readIndividualAddressesOfProductsInAddressingMode().isEmpty());
	}

	/** The service over a request manager that ends every request with that event. */
	private ProductKnxServiceImpl service(final Event answer) {
		RequestManager requestManager = (RequestManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RequestManager.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "processRequestSynchronously".equals(method.getName()) ? answer : null;
					}
				});
		ProductKnxServiceImpl service = new ProductKnxServiceImpl();
		service.bindRequestManager(requestManager);
		return service;
	}
}
