/*
 * Turns a KnxCouplerException escaping a JAX-RS resource into an HTTP 500 plain-text response
 * whose body is a fresh random UUID. The same UUID is logged with the exception, so an id a client
 * reports can be matched to the server log entry.
 */
package com.welvera.knxng.services.rest.knx.communication.exception;

import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class KnxCouplerExceptionMapper implements ExceptionMapper<KnxCouplerException> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public KnxCouplerExceptionMapper() {
    }

    @Override
    public Response toResponse(final KnxCouplerException e) {
        final UUID randomUUID = UUID.randomUUID();
        // The UUID fills the placeholder, and because the exception is the extra last argument,
        // SLF4J logs it with its stack trace.
        logger.warn("Problem with Product REST API: {}", randomUUID.toString(), e);
        return Response.status(getStatus()).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString()).build();
    }

    private Status getStatus() {
        return Status.INTERNAL_SERVER_ERROR;
    }

}
