/*
 * Builds a real RequestHandlerServiceImpl from reflection-bound proxy services, then an
 * ErrorRequestHandlerImpl whose event admin hands each sendEvent straight to that service's
 * doHandleEvent, so blacklistProduct's answer follows from the service's handling of the event.
 * The product states map is shared: the product DAO proxy reads it through getState and the memory
 * service proxy writes it through updateProductState. The channelExists flag is the channel DAO's
 * answer and is read when the event is handled. The test therefore sets it before each call.
 */
package com.welvera.knxng.services.requestresponse.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.downloadmanager.impl.RequestHandlerServiceImpl;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.ProductState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The answer to a failed request is the decision of the product services: its product is
 * blacklisted without IgnoreMode, and under CHANNEL_NO_MORE_EXISTS while the channel still exists;
 * the failure is ignored once the channel is gone.
 */
public class ErrorRequestHandlerImplTest {

	/**
	 * Keyed by product id; error() seeds each product as DOWNLOADING before its event is built, so
	 * getState never returns null for a product under test.
	 */
	private final Map<Long, ProductState> states = new HashMap<Long, ProductState>();
	/**
	 * Read lazily by the channel DAO proxy, so its value at the moment of each blacklistProduct
	 * call is what counts.
	 */
	private boolean channelExists;

	@Test
	public void blacklistAnswerFollowsTheDecisionOfTheProductServices() throws Exception {
		ErrorRequestHandlerImpl handler = handler();
		// A null ignore mode leaves the IgnoreMode property out of the event entirely, rather than
		// storing null.
		assertTrue(handler.blacklistProduct(error(11L, null)));
		channelExists = true;
		assertTrue(handler.blacklistProduct(error(12L, "CHANNEL_NO_MORE_EXISTS")));
		// Products 11, 12 and 13 are distinct, so each call starts from its own fresh DOWNLOADING
		// state and no earlier case's state change leaks in.
		channelExists = false;
		assertFalse(handler.blacklistProduct(error(13L, "CHANNEL_NO_MORE_EXISTS")));
	}

	/** The ERROR_HANDLE event of a failed request on channel 5 of the product. */
	private Event error(long productId, String ignoreMode) {
		states.put(productId, ProductState.DOWNLOADING);
		Map<String, Object> properties = new HashMap<String, Object>();
		// The request id is ten times the product id (11 gives 110), so it never equals the
		// product id; the product id appears only in the group path.
		properties.put("id", Long.valueOf(productId * 10));
		properties.put("group", "media/TP/product/" + productId + "/channel/5");
		if (ignoreMode != null) {
			properties.put("IgnoreMode", ignoreMode);
		}
		return new Event("com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE", properties);
	}

	/** The handler whose events the request handler service of the product services receives. */
	private ErrorRequestHandlerImpl handler() throws Exception {
		final RequestHandlerServiceImpl services = new RequestHandlerServiceImpl();
		// One ProductDAO proxy serves both the request handler service and the handler; idExists
		// is true for any id, and findById answers a Product proxy while other methods give null.
		ProductDAO productDAO = proxy(ProductDAO.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, final Method method, final Object[] args) {
				if ("idExists".equals(method.getName())) {
					return Boolean.TRUE;
				}
				return "findById".equals(method.getName()) ? proxy(Product.class, new InvocationHandler() {
					@Override
					public Object invoke(Object product, Method getter, Object[] none) {
						// args[0] is the argument of the enclosing findById call, captured from
						// the outer invoke, not the getter's own arguments; getters other than
						// getState return null.
						return "getState".equals(getter.getName()) ? states.get(args[0]) : null;
					}
				}) : null;
			}
		});
		// Binding goes through reflection by method name and exact parameter type.
		bind(services, "bindProductService", ProductMemoryService.class, proxy(ProductMemoryService.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if ("updateProductState".equals(method.getName())) {
					states.put((Long) args[0], (ProductState) args[1]);
				}
				return null;
			}
		}));
		bind(services, "bindChannelDao", ChannelDAO.class, proxy(ChannelDAO.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				return "isChannelExists".equals(method.getName()) ? Boolean.valueOf(channelExists) : null;
			}
		}));
		bind(services, "bindProductDAO", ProductDAO.class, productDAO);
		bind(services, "bindRequestManager", RequestManager.class, proxy(RequestManager.class, null));
		bind(services, "bindEventAdmin", EventAdmin.class, proxy(EventAdmin.class, null));

		ErrorRequestHandlerImpl handler = new ErrorRequestHandlerImpl();
		handler.bindProductDAO(productDAO);
		// The handler's events reach the service only through this proxy; every other event admin
		// method does nothing.
		handler.bindEventAdmin(proxy(EventAdmin.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				// delivered in the caller's thread, as the event admin does for sendEvent only
				if ("sendEvent".equals(method.getName())) {
					services.doHandleEvent((Event) args[0]);
				}
				return null;
			}
		}));
		return handler;
	}

	/**
	 * getDeclaredMethod finds only methods declared on the component's own class with exactly this
	 * parameter type, so an inherited bind method or a supertype parameter would throw
	 * NoSuchMethodException.
	 */
	private static void bind(Object component, String name, Class<?> type, Object service) throws Exception {
		Method bind = component.getClass().getDeclaredMethod(name, type);
		bind.setAccessible(true);
		bind.invoke(component, service);
	}

	/** A stand-in of the service: the handler's answers, nothing for a null handler. */
	private static <T> T proxy(Class<T> type, final InvocationHandler handler) {
		// The wrapping handler lets callers pass null for a service whose every call may answer
		// null.
		return type.cast(Proxy.newProxyInstance(ErrorRequestHandlerImplTest.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return handler == null ? null : handler.invoke(proxy, method, args);
					}
				}));
	}
}
