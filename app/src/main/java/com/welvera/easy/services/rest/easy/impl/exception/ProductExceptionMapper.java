/*
 * Turns a ProductException into a plain-text error response whose body is a new random id. The
 * same id is logged with the exception. getStatus picks 400 or 500 from the exception's code.
 */
package com.welvera.easy.services.rest.easy.impl.exception;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;

import java.util.UUID;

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
 * Registered as a JAX-RS provider, and through the Felix SCR annotations also as an OSGi service.
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class ProductExceptionMapper implements
        ExceptionMapper<ProductException> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Response toResponse(final ProductException e) {
        UUID randomUUID = UUID.randomUUID();
        // The exception is the last argument and has no placeholder, so SLF4J logs it as the
        // throwable, with its stack trace, next to the id.
        logger.warn("Problem with Product REST API: {}",
                randomUUID.toString(), e);
        // The logged id and the body id are the same value, so an id a client reports can be found
        // in the log.
        return Response.status(getStatus(e)).type("text/plain").entity(randomUUID.toString()).build();
    }

    private Status getStatus(final ProductException e) {
        // Only ENTITY_NOT_FOUND and ENTITY_EXISTS give 400. A null code or any other code gives
        // 500.
        if(e.getExceptionCode() == null)
            return Status.INTERNAL_SERVER_ERROR;
        else
            if(e.getExceptionCode().equals(ConfigurationExceptionCode.ENTITY_NOT_FOUND)
                    ||
                e.getExceptionCode().equals((ConfigurationExceptionCode.ENTITY_EXISTS))
            )
            return Status.BAD_REQUEST;
        else
            return Status.INTERNAL_SERVER_ERROR;
    }
}
