/*
 * Holds the two persisted KNX user settings, the local physical address text and whether a
 * connection is wanted, and maps them to and from a flat property map stored under the
 * PlatformConfiguration configurable and the KNXUserConfiguration node. fromMap overlays only the
 * keys it finds onto the current values, so a map missing one key keeps that key's default from
 * the no-arg constructor.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

public class KnxUserConfiguration implements MappableEntity {

	public static final String PHYSICAL_ADDRESS_DEFAULT_VALUE = "1.5.254";
	public static final boolean KNX_USER_STATE_DEFAULT_VALUE = true;
	public static final String PLATFORM_CONFIGURABLE = "PlatformConfiguration";
	public static final String PLATFORM_CONFIGURABLE_NODE = "KNXUserConfiguration";
	public static final String PROP_PHYSICAL_ADDRESS = "PhysicalAddress";
	public static final String PROP_KNX_USER_STATE = "KNXUserConnection";


	private String physicalAddress;
	/**
	 * Boxed, so it can be null only through the two-argument constructor or the setter; fromMap
	 * never sets null.
	 */
	private Boolean connectionState;

	public KnxUserConfiguration() {
		this.physicalAddress = PHYSICAL_ADDRESS_DEFAULT_VALUE;
		this. connectionState = KNX_USER_STATE_DEFAULT_VALUE;
	}

	public KnxUserConfiguration(String physicalAddress, Boolean connectionState) {
		this.physicalAddress = physicalAddress;
		this.connectionState = connectionState;
	}
	/**
	 * Getter.
	 * @return the physicalAddress
	 */
	public String getPhysicalAddress() {
		return physicalAddress;
	}
	/**
	 * Setter.
	 * @param physicalAddress the physicalAddress to set
	 */
	public void setPhysicalAddress(String physicalAddress) {
		this.physicalAddress = physicalAddress;
	}
	/**
	 * Getter.
	 * @return the connectionState
	 */
	public Boolean getConnectionState() {
		return connectionState;
	}
	/**
	 * Setter.
	 * @param connectionState the connectionState to set
	 */
	public void setConnectionState(Boolean connectionState) {
		this.connectionState = connectionState;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PROP_PHYSICAL_ADDRESS, this.physicalAddress);
		// Uses the same two keys that fromMap reads, so toMap followed by fromMap restores both
		// values.
		properties.put(PROP_KNX_USER_STATE, this.connectionState);
		return properties;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties != null) {
			// PhysicalAddress
			Object physicalAddressProp = null;
			// A value that is not a String makes this cast throw ClassCastException, which is not
			// wrapped in PersistenceException.
			if ((physicalAddressProp = properties.get(PROP_PHYSICAL_ADDRESS)) != null) {
				this.setPhysicalAddress((String) physicalAddressProp);
			}
			// KnxUserConnection
			Object userConnectionProp = null;
			if ((userConnectionProp = properties.get(PROP_KNX_USER_STATE)) != null) {
				// Same for the connection flag: the stored value must be a Boolean or the cast
				// throws.
				this.setConnectionState((Boolean) userConnectionProp);
			}
		}
	}

	@Override
	public String getConfigurable() {
		return PLATFORM_CONFIGURABLE;
	}

	@Override
	public String getNodeName() {
		return PLATFORM_CONFIGURABLE_NODE;
	}

}
