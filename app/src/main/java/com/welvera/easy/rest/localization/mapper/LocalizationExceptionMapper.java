/*
 * JAX-RS provider, also registered as a service with Publish set to true, that turns a
 * LocalizationException into a plain-text HTTP response. A fresh random UUID is logged together
 * with the exception and returned as the only response body, so a client-reported id can be
 * matched to the log entry. getStatus picks the HTTP status from the exception code.
 */
package com.welvera.easy.rest.localization.mapper;

import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;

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
@Property(name="Publish", value="true")
public class LocalizationExceptionMapper implements ExceptionMapper<LocalizationException> {

    private Logger logger = LoggerFactory.getLogger(getClass());
    
    @Override
    public Response toResponse(LocalizationException e) {
        UUID randomUUID = UUID.randomUUID();
        
        // SLF4J fills the single placeholder with the UUID and logs the trailing exception
        // argument with its stack trace.
        logger.warn("Problem with Link REST API: {}", randomUUID.toString(), e);
        
        // Only the UUID is sent back; the exception message stays in the log.
        Response response = Response.status(getStatus(e))
            .type(MediaType.TEXT_PLAIN)
            .entity(randomUUID.toString())
            .build();
        return response;
    }

    private Status getStatus(LocalizationException e) {
        // The status stays 500 for a null code and for every code other than BAD_REQUEST, which
        // alone gives 400.
        Status result = Status.INTERNAL_SERVER_ERROR;
        if(e.getExceptionCode() != null) {
            switch((LocalizationExceptionCode) e.getExceptionCode()) {
                case BAD_REQUEST:
                    result = Status.BAD_REQUEST;
                    break;
                default:
                    break;
            }
        }
        
        return result;
    }
}
