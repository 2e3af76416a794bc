/*
 * Declares the entry point for submitting and managing requests: single or batched adds, and
 * synchronous processing that returns OSGi Events. It also handles removal, flushing and state
 * changes by filter map, reloading from persistence, and cleanup when a product is removed.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

public interface RequestManager {
	public abstract void addRequest(Request request)
			throws RequestResponseException;

	public abstract void removeRequests(Map<String, Object> filter);

	/**
	 * MessageState is written fully qualified because it is not imported here; the filter map
	 * selects the requests whose state is set.
	 */
	public abstract void setRequestsStateByGroup(Map<String, Object> filter, com.welvera.knxng.services.requestresponse.constants.MessageState state);

	/**
	 * Returns the flushed requests as a List, unlike removeRequests, which returns nothing.
	 */
	public abstract List<Request> flushRequest(Map<String, Object> filter)
			throws RequestResponseException;

	public abstract void clear();

	public abstract void loadFromPersistence();

	public abstract void setCancelState(boolean cancelAllRequestsOnError);

	public abstract void addRequests(Collection<Request> requests)
			throws RequestResponseException;

	public abstract Event processRequestSynchronously(Request request)
			throws RequestResponseException;

	/**
	 * The collection form returns one Collection of Events rather than a single Event.
	 */
	public abstract Collection<Event> processRequestSynchronously(
			Collection<Request> requests) throws RequestResponseException;

	/**
	 * Takes both a list of group ids and an explicit list of requests.
	 */
	public abstract void removeRemainingRequests(List<Long> successGroups,
			List<Request> toRemove);

	public abstract void onProductRemoved(Long productId);

}
