/*
 * Gives the request validator used by LinkRequestProvider four property keys with their expected
 * value classes: individualAddress and groupAddress as String, datapoint and datapointCatalogId as
 * Integer.
 */
package com.welvera.easy.requestresponse;

import com.welvera.knxng.services.requestresponse.utils.AbstractRequestValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkRequestValidator extends AbstractRequestValidator {

	private Map<String, Class<?>> initMap() {
		Map<String, Class<?>> map = new HashMap<>();
		map.put("individualAddress", String.class);
		map.put("datapoint", Integer.class);
		map.put("groupAddress", String.class);
		map.put("datapointCatalogId", Integer.class);
		return map;
	}

	public LinkRequestValidator(List<String> supportedRequests) {
		super(supportedRequests);
		// Assigned after the super constructor returns, so the map is not yet set while that
		// constructor runs.
		this.map = initMap();
	}

}
