package com.welvera.knx.system.rest.services.impl.exception;

import com.welvera.knx.system.api.exceptions.MediaException;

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

/**
 * Answers a MediaException of the media REST service (the media could not be connected or
 * disconnected) with a server error whose body is a random UUID, logged with the exception.
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class MediaExceptionMapper implements ExceptionMapper<MediaException> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Response toResponse(final MediaException e) {
        final UUID randomUUID = UUID.randomUUID();
        logger.warn("Problem with Media REST API ({}): {}", e.getExceptionCode(), randomUUID.toString(), e);
        return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString()).build();
    }
}
