/*
 * Turns a NetworkRestApiException that escapes a REST resource into an HTTP 500 plain-text
 * response whose body is a fresh random UUID. The same UUID is logged with the exception, so a
 * value reported by a client can be matched to the log entry while the response carries no
 * exception detail.
 */
package com.welvera.knxng.network.rest.core.services.impl;

import com.welvera.knxng.network.rest.core.exception.NetworkRestApiException;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ExceptionMapper. Maps network exception to {@link Response}.
 */
@Provider @Component @Service @Property(name="Publish", value="true") 
public class NetworkExceptionMapper implements ExceptionMapper<NetworkRestApiException> {

    /** The logger. */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /** (non-Javadoc).
	 * @param e network rest api exception
	 * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
	 */
	@Override
	public Response toResponse(final NetworkRestApiException e) {
		UUID randomUUID = UUID.randomUUID();
		// SLF4J fills the placeholder with the UUID, and because the exception is the extra last
		// argument, it logs the exception's stack trace.
		logger.warn("Problem with Network REST API: {}", randomUUID.toString(), e);

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString())
				.build();
	}
}
