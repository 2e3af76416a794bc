/*
 * Passes the pending requests through each tracked request provider's optimize step in turn, each
 * step taking the previous output. Afterwards, each original request missing from the final result
 * is reported through RequestOptimizerAction.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RequestOptimizer {
	private List<Request> requests;
	private RequestProviderTracker providerTracker;
	
	public RequestOptimizer(Collection<Request> pendingRequests, RequestProviderTracker providerTracker){
		// Copied so that the callback may change the caller's list while this class iterates over
		// its own.
		requests = new ArrayList<Request>(pendingRequests);
		this.providerTracker = providerTracker;
	}
	
	public void execute(RequestOptimizerAction requestOptimizerAction) {
		Collection<Request> optimizedRequests = new ArrayList<Request>(requests);

		List<RequestProvider> requestProviders = providerTracker.getRequestProviders();
		for (RequestProvider requestProvider : requestProviders) {
			optimizedRequests = requestProvider.optimize(optimizedRequests);
		}

		// notify the requests dropped by the optimization
		for (Request request : requests) {
			if (!optimizedRequests.contains(request)) {
				requestOptimizerAction.onRemove(request);
			}
		}
	}
}
