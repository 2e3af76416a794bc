/*
 * Copies one request property entry into the new property map, rebuilding a "parameter" entry
 * given as a map into a Parameter object and passing every other key through unchanged.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.impl.ParameterImpl;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

/**
 * Product processor of the Proxy 
 *
 */
public class ProductRequestPropertiesProcessor extends AbstractPropertiesProcessor {

	@Override
	protected void completeNewProperties(Map<String, Object> newProperties, Map.Entry<String, Object> entry ) throws PersistenceException {
		String key = entry.getKey();
		Object value = entry.getValue();
		
		switch (key) {
		case "parameter":
			Parameter parameter = null;
			if (value instanceof Map) {
				parameter = new ParameterImpl();
				parameter.fromMap((Map<String, Object>) value);
			} else if (value instanceof Parameter) {
				parameter = (Parameter) value;
			}
			// A value that is neither a Map nor a Parameter, including null, is stored as null.
			newProperties.put(key, parameter);
			break;

		default:
			newProperties.put(key, value);
			break;
		}
	}

}
