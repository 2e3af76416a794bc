package com.welvera.knxng.services.installation.impl;

import com.zalnoren.mbs.services.configtree.Configurable;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows the configurables that belong to an installation: those registered with the property
 * IS_INSTALLATION_CONFIGURATION=1. Their configuration is what an installation archive holds.
 */
@Component(immediate = true)
@Service(InstallationConfigurableBinder.class)
public class InstallationConfigurableBinder {

	private static final String CONFIGURABLE_TYPE = "configurable_type";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The types of the bound configurables, by service id.
	 */
	@Reference(referenceInterface = Configurable.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, target = "(IS_INSTALLATION_CONFIGURATION=1)", bind = "bindConfigurable", unbind = "unbindConfigurable")
	private final Map<Object, String> configurableTypes = new ConcurrentHashMap<Object, String>();

	/**
	 * @return the configurable types of an installation, each once
	 */
	public String[] getConfigurableTypesAsArray() {
		return new TreeSet<String>(configurableTypes.values()).toArray(new String[0]);
	}

	protected void bindConfigurable(ServiceReference reference) {
		final Object type = reference.getProperty(CONFIGURABLE_TYPE);
		if (type == null) {
			logger.warn("installation configurable without {} ignored", CONFIGURABLE_TYPE);
			return;
		}
		logger.debug("installation configurable {} bound", type);
		configurableTypes.put(reference.getProperty("service.id"), String.valueOf(type));
	}

	protected void unbindConfigurable(ServiceReference reference) {
		configurableTypes.remove(reference.getProperty("service.id"));
	}
}
