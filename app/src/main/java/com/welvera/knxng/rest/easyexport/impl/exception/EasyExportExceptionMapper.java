package com.welvera.knxng.rest.easyexport.impl.exception;

import com.welvera.knxng.services.easyexport.exception.EasyExportException;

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
 * The Exception Mapper for EasyExport methods (REST API).
 * If possible, we try to map the Error-Code to a proper HTTP-Status.
 */
@Component
@Service
@Property(name = "Publish", value = "true")
@Provider
public class EasyExportExceptionMapper implements ExceptionMapper<EasyExportException> {

	private Logger log;

	public EasyExportExceptionMapper() {
		this.log = LoggerFactory.getLogger(getClass());
	}

	@Override
	public Response toResponse(EasyExportException e) {
		UUID uuid = UUID.randomUUID();
		// The UUID is logged with the stack trace and sent back as the body, so a client's reply
		// can be matched to this log entry. SLF4J takes the trailing exception as the throwable,
		// not a placeholder argument.
		log.warn("Exception mapping for EasyExport REST API: {}", uuid.toString(), e);

		// The body holds only the UUID, never the exception message.
		return Response.status(getStatus(e)).type(MediaType.TEXT_PLAIN).entity(uuid.toString()).build();
	}

	/**
	 * Try to map the error code of the exception to a proper HTTP-Status code.
	 * @param e
	 * @return Status
	 */
	private Status getStatus(EasyExportException e) {
		Status status = Status.INTERNAL_SERVER_ERROR;

		// A missing exception or error code yields 500.
		if (e == null || e.getError() == null) {
			return status;
		}

		switch (e.getError()) {
		case MAXDEVICESREACHED:
			status = Status.BAD_REQUEST;
			break;
		case MAXGROUPSREACHED:
			status = Status.EXPECTATION_FAILED;
			break;
		case UNKNOWNCHANNEL:
			status = Status.CONFLICT;
			break;
		case ALREADY_PENDING:
			status = Status.PRECONDITION_FAILED;
			break;
		case BAD_XML:
			status = Status.NOT_ACCEPTABLE;
			break;
		case UNKNOWNERROR:
			status = Status.INTERNAL_SERVER_ERROR;
			break;
		// Any other error code also maps to 500.
		default:
			status = Status.INTERNAL_SERVER_ERROR;
			break;
		}

		return status;
	}
}
