package com.welvera.knxng.services.requestresponse.utils;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;

/**
 * A failed request waiting to be retried by the timer, with its last response and the number of
 * attempts left. Its id, used as the timer identifier, is the request id, so two wrappers of the
 * same request are equal.
 */
public class RequestDelayedWrapper {

	/** attempts of a delayed request, one per timer notification */
	public static final int MAX_ATTEMPTS = 3;

	private final Request request;

	private final Response response;

	private int attempts = MAX_ATTEMPTS;

	public RequestDelayedWrapper(Request request, Response response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * @return the timer identifier of this delayed request (the request id)
	 */
	public int getId() {
		return request.getId() == null ? 0 : request.getId().intValue();
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	@Override
	public int hashCode() {
		return request.getId() == null ? 0 : request.getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RequestDelayedWrapper)) {
			return false;
		}
		RequestDelayedWrapper other = (RequestDelayedWrapper) obj;
		return request.getId() == null ? other.request.getId() == null : request.getId().equals(other.request.getId());
	}
}
