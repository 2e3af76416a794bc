/*
 * Declares a handler for particular request types. It names the types it supports as Strings,
 * turns one Request into a Response, and can return a changed collection of requests from
 * optimize.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;

public interface RequestProvider {

	public abstract List<String> getSupportedRequests();

	public abstract Response processRequest(final Request request)
			throws RequestResponseException;

	public abstract Collection<Request> optimize(Collection<Request> requests);

}
