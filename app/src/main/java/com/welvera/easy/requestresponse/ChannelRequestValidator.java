/*
 * Validates channel requests by passing the supported request types to the base validator, adding
 * no checks of its own.
 */
package com.welvera.easy.requestresponse;

import com.welvera.knxng.services.requestresponse.utils.AbstractRequestValidator;

import java.util.List;

public class ChannelRequestValidator extends AbstractRequestValidator {

	public ChannelRequestValidator(List<String> supportedRequests) {
		super(supportedRequests);
	}
}
