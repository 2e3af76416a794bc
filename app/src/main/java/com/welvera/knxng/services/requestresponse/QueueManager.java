/*
 * Declares the contract for the set of RequestQueue instances that hold pending requests. Queuing
 * or flushing a request returns the queue it was placed in. Requests can be read or removed by map
 * filter, list or instance. getNextQueue chooses which of the given non-empty queues to serve
 * next.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface QueueManager {

	public abstract List<Request> getRequestsFromQueues(
			Map<String, Object> filters);

	public abstract void removeFromQueues(List<Request> requests);

	public abstract RequestQueue getWorkflowQueue();

	public abstract void removeRequest(Request request);

	public abstract void optimizeRequests();

	/**
	 * The returned RequestQueue lets the caller see which queue, for example a flush or product
	 * queue, received the request.
	 */
	public abstract RequestQueue queue(Request request)
			throws RequestResponseException;

	public abstract RequestQueue flush(Request request)
			throws RequestResponseException;

	public abstract void clear();

	public abstract void removeRequests(Map<String, Object> filter);

	public abstract RequestQueue getNextQueue(
			Collection<RequestQueue> queuesNotEmpty);

	public abstract boolean isCouplerConfigurationRequest(Request request);

}
