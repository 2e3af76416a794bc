/*
 * Gives product request providers a fixed pipeline: the request is first checked by a
 * ProductRequestValidator built from the supported requests, then its properties are rewritten by
 * ProductRequestPropertiesProcessor, and only then is it handed to the subclass's treatRequest. A
 * persistence failure while rewriting properties is turned into a RequestResponseException with a
 * validation error code, so callers deal with one exception type.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.common.AbstractRequestProvider;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;

import org.apache.felix.scr.annotations.Activate;
import org.osgi.service.component.ComponentContext;

public abstract class AbstractProductRequestProvider extends AbstractRequestProvider {

	@Activate
	@Override
	protected void activate(ComponentContext ctxt) {
		super.activate(ctxt);
	}

	/**
	 * Validation runs before property processing, so if validate throws, the request's property
	 * map is left untouched.
	 */
	public Response processRequest(Request request) throws RequestResponseException {
		// Main request validations
		ProductRequestValidator validator = new ProductRequestValidator(getSupportedRequests());
		validator.validate(request);

		// Process properties
		try {
			new ProductRequestPropertiesProcessor().process(request);
		} catch (PersistenceException e) {
			throw new RequestResponseException("Unable to process properties of request", e,
					ConfigurationExceptionCode.VALIDATION_ERROR);
		}

		// Process request
		return treatRequest(request);
	}

	/**
	 * Receives the request after its properties have been converted by the processor; subclasses
	 * supply the actual handling.
	 */
	public abstract Response treatRequest(Request request) throws RequestResponseException;

}
