/*
 * The DAO runs over a RequestsConfiguration proxy that keeps requests in the test's own list.
 * getRequests returns a copy of it, update adds a request that is absent, and remove drops one.
 * Requests are built with the group "media/TP/product/" plus a product id. After some of them are
 * removed by id, removeRequests is called with a filter naming a removed product. The checks cover
 * the items the DAO lists and the requests left in the list.
 */
package com.welvera.knxng.services.requestresponse.impl;

import static org.junit.Assert.assertEquals;

import com.welvera.knxng.services.requestresponse.constants.MessageConstants;
import com.welvera.knxng.services.requestresponse.entity.DownloadItemState;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The download items of the removed products: the requests of a removed product are dropped, and
 * with them its item, while the items of the other products stay as they are.
 */
public class DownloadItemDAOImplTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test starts with an empty
	 * list.
	 */
	private final List<Request> stored = new ArrayList<Request>();

	@Test
	public void removedProductTakesItsItemAlongAndLeavesTheOthers() {
		DownloadItemDAOImpl dao = dao();
		Request done = request(11L);
		Request pending = request(11L);
		Request other = request(22L);
		Request otherDone = request(33L);
		// Four requests cover three products, two of them product 11. items() shows the DAO keeps
		// one item per product.
		dao.update(Arrays.asList(done, pending, other, otherDone));
		// After these removals product 33 has no request left, yet its item stays, as DONE, while
		// product 11 still has a pending request.
		dao.removeRequestById(otherDone.getId());
		dao.removeRequestById(done.getId());

		// product 11 is removed: its pending request and its item go
		dao.removeRequests(productRemoved(11L));
		// Items are keyed by product id; a second item for the same product would overwrite the
		// first in this map.
		Map<Long, DownloadItemState> items = items(dao);
		assertEquals(2, items.size());
		assertEquals(DownloadItemState.IDLE, items.get(22L));
		assertEquals(DownloadItemState.DONE, items.get(33L));
		// Only the request of product 22 is left: the pending request of product 11 went with its
		// item.
		assertEquals(Collections.singletonList(other), stored);

		// product 33, whose requests are all done, is removed: its item goes too
		dao.removeRequests(productRemoved(33L));
		assertEquals(Collections.singleton(22L), items(dao).keySet());
	}

	@Test
	public void removedProductLeavesTheProductWhoseIdStartsWithItsId() {
		DownloadItemDAOImpl dao = dao();
		Request other = request(11L);
		// The group of product 1 is a prefix of the group of product 11. The filter for product 1
		// must match the whole id, or it would also drop product 11.
		dao.update(Arrays.asList(request(1L), other));

		dao.removeRequests(productRemoved(1L));
		assertEquals(Collections.singletonList(other), stored);
		assertEquals(Collections.singleton(11L), items(dao).keySet());
	}

	private static Map<String, Object> productRemoved(long productId) {
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put(MessageConstants.REQUEST_GROUP_CONTAINS_PRODUCT_AND_LINKED, Long.valueOf(productId));
		return filter;
	}

	private static Map<Long, DownloadItemState> items(DownloadItemDAOImpl dao) {
		Map<Long, DownloadItemState> items = new HashMap<Long, DownloadItemState>();
		for (DownloadableItem item : dao.getDownloadableItems(null)) {
			items.put(item.getProductId(), item.getState());
		}
		return items;
	}

	private static Request request(long productId) {
		return new RequestBuilder().withGroup("media/TP/product/" + productId).build();
	}

	/** The DAO over a configuration that keeps the requests in a list. */
	private DownloadItemDAOImpl dao() {
		RequestsConfiguration configuration = (RequestsConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RequestsConfiguration.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getRequests".equals(method.getName())) {
							// Returns a copy, so the DAO can call remove while iterating over what
							// it got without changing the list under that iteration.
							return new ArrayList<Request>(stored);
						} else if ("update".equals(method.getName()) && !stored.contains(args[0])) {
							stored.add((Request) args[0]);
						} else if ("remove".equals(method.getName())) {
							stored.remove(args[0]);
						}
						return null;
					}
				});
		DownloadItemDAOImpl dao = new DownloadItemDAOImpl();
		dao.bindRequestsConfiguration(configuration);
		return dao;
	}
}
