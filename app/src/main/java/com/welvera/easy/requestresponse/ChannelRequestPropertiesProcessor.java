/*
 * Converts request properties that arrive either as live objects or as plain maps back into domain
 * types: the individual address, a single parameter, the channel.params map and a localization
 * channel. For each of these four keys, a Map value is rebuilt through fromMap or a map
 * constructor, and a value already of the target type is passed through; all other keys are copied
 * unchanged. For the three single-object keys, a value of neither form is stored as null.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannelImpl;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.impl.ParameterImpl;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ChannelRequestPropertiesProcessor extends AbstractPropertiesProcessor {

	@Override
	protected void completeNewProperties(Map<String, Object> newProperties, Entry<String, Object> entry)
			throws PersistenceException {
		String key = entry.getKey();
		Object value = entry.getValue();
		switch (key) {
		case "individualAddress":
			processIndividualAdress(newProperties, key, value);
			break;
		case "parameter":
			processParameter(newProperties, key, value);
			break;
		case "channel.params":
			processParameters(newProperties, key, value);
			break;
		case "channel":
			processLocalizationChannel(newProperties, key, value);
			break;
		default:
			newProperties.put(key, value);
		}
	}

	@SuppressWarnings({ "unchecked" })
	private void processLocalizationChannel(Map<String, Object> properties, String key, Object value)
			throws PersistenceException {
		Channel channel = null;
		if (value instanceof Map<?,?>) {
			// The channel id is read from newProperties, so it is found only if the channel.id
			// entry was copied before the channel entry. The iteration order of the request's
			// properties decides this; otherwise null is passed to the constructor.
			channel = new LocalizationChannelImpl((Long) properties.get("channel.id"));
			channel.fromMap((Map<String, Object>) value);
		} else if (value instanceof Channel) {
			channel = (Channel) value;
		}
		properties.put(key, channel);
	}

	@SuppressWarnings({ "unchecked" })
	private void processParameters(Map<String, Object> properties, String key, Object value)
			throws PersistenceException {
		Map<String, Parameter> params = new HashMap<>();
		// Only the first value is inspected to decide the form. If it is a Map, every entry is
		// treated as a serialized parameter whose key is a numeric id parsed with Long.parseLong,
		// e.g. key "42" gives new ParameterImpl(42). Otherwise the entries are copied as Parameter
		// objects. An empty map or a null value ends up as an empty map.
		if (value instanceof Map && !CollectionUtils.isNullOrEmpty(((Map<?,?>) value).values())
				&& ((Map<?,?>) value).values().iterator().next() instanceof Map) {
			for (Entry<String, Object> paramEntry : ((Map<String, Object>) value).entrySet()) {
				Parameter param = new ParameterImpl(Long.parseLong(paramEntry.getKey()));
				param.fromMap((Map<String, Object>) paramEntry.getValue());
				params.put(paramEntry.getKey(), param);
			}
		} else if (value != null) {
			for (Entry<String, Parameter> paramEntry : ((Map<String, Parameter>) value).entrySet()) {
				params.put(paramEntry.getKey(), paramEntry.getValue());
			}
		}
		properties.put(key, params);
	}

	@SuppressWarnings({ "unchecked" })
	private void processParameter(Map<String, Object> properties, String key, Object value)
			throws PersistenceException {
		Parameter parameter = null;
		if (value instanceof Map<?,?>) {
			// Built with the no-argument ParameterImpl constructor, unlike the channel.params
			// entries, which get their id from the map key.
			parameter = new ParameterImpl();
			parameter.fromMap((Map<String, Object>) value);
		} else if (value instanceof Parameter) {
			parameter = (Parameter) value;
		}
		properties.put(key, parameter);
	}

	@SuppressWarnings({ "unchecked" })
	private void processIndividualAdress(Map<String, Object> properties, String key, Object value) {
		IndividualAddress individualAddress = null;
		if (value instanceof Map<?,?>) {
			individualAddress = new IndividualAddress((Map<String, Object>) value);
		} else if (value instanceof IndividualAddress) {
			individualAddress = (IndividualAddress) value;
		}
		properties.put(key, individualAddress);

	}

}
