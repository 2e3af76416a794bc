/*
 * Carries one boolean flag between code and storage: toMap writes it under Activated and fromMap
 * reads it back, while the configurable and node name tell the persistence layer where that map
 * lives.
 */
package com.welvera.knxng.services.usersettings.entity;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the rocker mode, stored under the configurable "PlatformConfiguration", node
 * "RockerSettings": whether the rocker is activated (it is not by default).
 */
public class RockerSettings implements MappableEntity {

	/**
	 * Same configurable as UserSettings; only the node name keeps the two settings apart in
	 * storage.
	 */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
	public static final String CONFIGURATION_NODE = "RockerSettings";

	public static final String PROPERTY_ACTIVATED = "Activated";

	private boolean activated = false;

	public boolean isActivated() {
		return activated;
	}

	public void setActivateRocker(boolean activated) {
		this.activated = activated;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put(PROPERTY_ACTIVATED, this.activated);
		return props;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties != null) {
			final Object isActivated = properties.get(PROPERTY_ACTIVATED);
			// A null map, a missing key or a non-Boolean value leaves the flag as it was, so a new
			// instance reads as false.
			if (isActivated instanceof Boolean) {
				this.activated = (Boolean) isActivated;
			}
		}
	}

	@Override
	public String getConfigurable() {
		return CONFIGURABLE_TYPE;
	}

	@Override
	public String getNodeName() {
		return CONFIGURATION_NODE;
	}
}
