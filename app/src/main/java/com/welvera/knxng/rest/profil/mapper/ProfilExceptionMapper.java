/*
 * Turns an InstallerException thrown from a JAX-RS resource into a plain-text error response whose
 * body is a fresh random UUID. The same UUID is logged with the exception at warn level, so an id
 * reported by a client can be matched with the server log entry. The HTTP status depends on the
 * exception's subtype. The Felix SCR annotations register the mapper as an OSGi service carrying
 * the Publish property.
 */
package com.welvera.knxng.rest.profil.mapper;

import com.welvera.knxng.services.installation.exception.InstallerAlreadySettedException;
import com.welvera.knxng.services.installation.exception.InstallerException;
import com.welvera.knxng.services.installation.exception.InstallerNotFoundException;
import com.welvera.knxng.services.installation.exception.InstallerNotSettedException;
import com.welvera.knxng.services.installation.exception.InstallerValidationException;

import java.util.UUID;

import javax.ws.rs.core.Response;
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
public class ProfilExceptionMapper implements ExceptionMapper<InstallerException> {

  private Logger logger = LoggerFactory.getLogger(this.getClass());

  @Override
  public Response toResponse(InstallerException e) {
    UUID errorId = UUID.randomUUID();
    // With one placeholder and the exception as the last argument, SLF4J logs the exception with
    // its stack trace instead of formatting it into the message.
    logger.warn("Problem with installation REST API: {}", errorId.toString(), e);
    return Response.status(getStatus(e)).type("text/plain").entity(errorId.toString()).build();
  }

  /**
   * Tests the subtypes in order and falls back to 500 for any other InstallerException. For
   * example, a validation failure gives 400, and both the not-set and already-set cases give 409.
   */
  private Response.Status getStatus(InstallerException e) {
    if (e instanceof InstallerNotFoundException) {
      return Response.Status.NOT_FOUND;
    } else if (e instanceof InstallerNotSettedException) {
      return Response.Status.CONFLICT;
    } else if (e instanceof InstallerValidationException) {
      return Response.Status.BAD_REQUEST;
    } else if (e instanceof InstallerAlreadySettedException) {
      return Response.Status.CONFLICT;
    }
    return Response.Status.INTERNAL_SERVER_ERROR;
  }
}
