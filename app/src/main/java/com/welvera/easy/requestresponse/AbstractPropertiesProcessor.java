/*
 * Rebuilds a request's property map: each entry goes to the subclass hook, which decides what to
 * put into a fresh map, and the request's own map is then emptied and refilled from it.
 */
package com.welvera.easy.requestresponse;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class AbstractPropertiesProcessor {
	
	public void process(Request request) throws PersistenceException {
		// Entries are gathered into a separate map because changing the request's map while
		// iterating its entry set could break the iteration; if the hook throws, the loop stops
		// before clear and the request keeps its original properties.
		Map<String, Object> newProperties = new HashMap<>();
		Map<String, Object> properties = request.getProperties();
		for (Entry<String, Object> entry : properties.entrySet()) {
			completeNewProperties(newProperties, entry);
		}
		// clear old properties
		request.getProperties().clear();
		// add new properties
		request.putProperties(newProperties);
	}

	/**
	 * Anything the hook leaves out of newProperties is lost once the request is refilled.
	 */
	protected abstract void completeNewProperties(Map<String, Object> newProperties, Entry<String, Object> entry) throws PersistenceException;

}
