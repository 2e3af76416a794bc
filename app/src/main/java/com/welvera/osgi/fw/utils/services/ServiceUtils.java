package com.welvera.osgi.fw.utils.services;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to get service objects and component instances.
 */
public final class ServiceUtils {

	private static final Logger logger = LoggerFactory.getLogger(ServiceUtils.class);

	private ServiceUtils() {
	}

	/**
	 * Creates a new component of a component factory with the given configuration properties.
	 * The instance stays active until it is disposed of.
	 *
	 * @return the component object, or null when the factory is missing or could not create it
	 */
	public static Object getNewInstanceFromComponentFactory(ComponentFactory factory, Dictionary<?, ?> properties) {
		if (factory == null) {
			logger.error("no component factory to create an instance from");
			return null;
		}
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		if (properties != null) {
			Enumeration<?> keys = properties.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = properties.get(key);
				if (key != null && value != null) {
					props.put(String.valueOf(key), value);
				}
			}
		}
		return newInstance(factory, props);
	}

	private static Object newInstance(ComponentFactory factory, Hashtable<String, Object> props) {
		try {
			ComponentInstance instance = factory.newInstance(props);
			return instance == null ? null : instance.getInstance();
		} catch (RuntimeException e) {
			logger.error("the component factory could not create an instance", e);
			return null;
		}
	}

	/**
	 * @return the service object of the reference, or null when the reference is null or the
	 *         service is gone
	 */
	public static Object getService(BundleContext bc, ServiceReference reference) {
		if (bc == null || reference == null) {
			return null;
		}
		return bc.getService(reference);
	}
}
