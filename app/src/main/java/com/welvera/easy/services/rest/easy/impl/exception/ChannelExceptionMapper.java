package com.welvera.easy.services.rest.easy.impl.exception;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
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
 * Answers a ChannelException of the channel REST services, like ProductExceptionMapper: the body
 * is a random UUID, logged with the exception. A missing or wrong parameter, or an unknown
 * channel, is a bad request; anything else a server error.
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class ChannelExceptionMapper implements ExceptionMapper<ChannelException> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Response toResponse(final ChannelException e) {
        UUID randomUUID = UUID.randomUUID();
        logger.warn("Problem with Channel REST API: {}", randomUUID.toString(), e);
        return Response.status(getStatus(e)).type("text/plain").entity(randomUUID.toString()).build();
    }

    private Status getStatus(final ChannelException e) {
        if (e.getExceptionCode() == null) {
            return Status.INTERNAL_SERVER_ERROR;
        } else if (e.getExceptionCode().equals(ChannelExceptionCode.PARAMETER_ERROR)
                || e.getExceptionCode().equals(ChannelExceptionCode.PARAMETER_NOT_FOUND)
                || e.getExceptionCode().equals(ConfigurationExceptionCode.ENTITY_NOT_FOUND)) {
            return Status.BAD_REQUEST;
        } else {
            return Status.INTERNAL_SERVER_ERROR;
        }
    }
}
