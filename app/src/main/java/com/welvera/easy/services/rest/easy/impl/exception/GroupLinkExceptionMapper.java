package com.welvera.easy.services.rest.easy.impl.exception;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;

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
 * Answers a GroupLinkException of the link REST services, like ProductExceptionMapper: the body
 * is a random UUID, logged with the exception. An empty, unknown, existing or invalid link is a
 * bad request; a failure on the bus or in the persistence a server error.
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class GroupLinkExceptionMapper implements ExceptionMapper<GroupLinkException> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Response toResponse(final GroupLinkException e) {
        UUID randomUUID = UUID.randomUUID();
        logger.warn("Problem with Link REST API: {}", randomUUID.toString(), e);
        return Response.status(getStatus(e)).type("text/plain").entity(randomUUID.toString()).build();
    }

    private Status getStatus(final GroupLinkException e) {
        if (e.getExceptionCode() == null) {
            return Status.INTERNAL_SERVER_ERROR;
        } else if (e.getExceptionCode().equals(GroupLinkExceptionCode.GROUPLINK_NOT_ADDED)
                || e.getExceptionCode().equals(GroupLinkExceptionCode.GROUPLINK_NOT_FOUND)
                || e.getExceptionCode().equals(GroupLinkExceptionCode.GROUPLINK_EXISTS)
                || e.getExceptionCode().equals(GroupLinkExceptionCode.BAD_ARGUMENT)
                || e.getExceptionCode().equals(GroupLinkExceptionCode.VALIDATION_ERROR)) {
            return Status.BAD_REQUEST;
        } else {
            return Status.INTERNAL_SERVER_ERROR;
        }
    }
}
