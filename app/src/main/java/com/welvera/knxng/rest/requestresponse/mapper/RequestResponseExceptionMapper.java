/*
 * Turns a request-response exception into an HTTP reply. Each failure gets a random identifier,
 * which is logged with the exception and sent to the client as plain text. The response status
 * comes from the exception's code, through the private lookup.
 */
package com.welvera.knxng.rest.requestresponse.mapper;

import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;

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
 * the RequestResponse REST Exception Mapper.
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class RequestResponseExceptionMapper implements ExceptionMapper<RequestResponseException> {

    /** the logger. */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /*
     * (non-Javadoc)
     * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
     */
    @Override
    public Response toResponse(final RequestResponseException e) {

        // A new UUID is drawn per failure, so a client can quote the text it received and it can
        // be found in the server log.
        final UUID uuid = UUID.randomUUID();
        // The exception is passed as the extra last argument with one placeholder, so SLF4J logs
        // its stack trace alongside the UUID.
        logger.warn("Problem with Link REST API: {}", uuid.toString(), e);
        return Response.status(getStatus(e)).type(MediaType.TEXT_PLAIN).entity(uuid.toString()).build();
    }

    /**
     * Gets the status request.
     * @param e the exception
     * @return the status request
     */
    private Status getStatus(final RequestResponseException e) {
        // This is the fallback for any code the switch does not list, since the switch has no
        // default.
        Status result = Status.INTERNAL_SERVER_ERROR;
        // The switch relies on the exception code being a RequestResponseExceptionCode.
        switch ((RequestResponseExceptionCode) e.getExceptionCode()) {
            // Only the two request-shape codes, NO_REQUEST and REQUEST_NOT_SUPPORTED, give 400.
            case NO_REQUEST:
                result = Status.BAD_REQUEST;
                break;
            case REQUEST_NOT_SUPPORTED:
                result = Status.BAD_REQUEST;
                break;
            // This and every case below give 500, the same as the starting value.
            case UNKNOWN_ERROR:
                result = Status.INTERNAL_SERVER_ERROR;
                break;
            case FULL_REQUEST_QUEUE:
                result = Status.INTERNAL_SERVER_ERROR;
                break;
            case CANCEL_REQUEST_ERROR:
                result = Status.INTERNAL_SERVER_ERROR;
                break;
            case NO_KNX:
                result = Status.INTERNAL_SERVER_ERROR;
                break;
        }
        return result;

    }

}
