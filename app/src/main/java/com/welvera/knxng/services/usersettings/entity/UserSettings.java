/*
 * Carries the wizard flag between code and storage: toMap writes it under HasBrowsedWizard and
 * fromMap reads it back, with the configurable and node name telling the persistence layer where
 * the map lives.
 */
package com.welvera.knxng.services.usersettings.entity;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the user interface, stored under the configurable "PlatformConfiguration", node
 * "UserSettings": whether the user has gone through the wizard.
 */
public class UserSettings implements MappableEntity {

	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
	/**
	 * Shares PlatformConfiguration with RockerSettings, so this node name alone separates the two
	 * entries.
	 */
	public static final String CONFIGURATION_NODE = "UserSettings";

	public static final String PROPERTY_HAS_BROWSED_WIZARD = "HasBrowsedWizard";

	private boolean hasBrowsedWizard = false;

	public boolean isHasBrowsedWizard() {
		return hasBrowsedWizard;
	}

	public void setHasBrowsedWizard(boolean hasBrowsedWizard) {
		this.hasBrowsedWizard = hasBrowsedWizard;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put(PROPERTY_HAS_BROWSED_WIZARD, this.hasBrowsedWizard);
		return props;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties != null) {
			final Object hasBrowsed = properties.get(PROPERTY_HAS_BROWSED_WIZARD);
			// Anything other than a Boolean, including an absent key or a null map, keeps the
			// current value, so fresh settings report false.
			if (hasBrowsed instanceof Boolean) {
				this.hasBrowsedWizard = (Boolean) hasBrowsed;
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
